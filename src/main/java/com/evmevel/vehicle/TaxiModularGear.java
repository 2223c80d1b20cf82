/*
 * Drives a multi-tick change in the height of a ground vehicle's native landing-gear arms while it
 * taxis, run from tick on the server only. roots picks the matching vertical arm controllers.
 * endpoint and normalized build a candidate structure with arm sections removed or restored.
 * validate checks that candidate, and publish installs it. Between the two endpoints, tick moves
 * every arm's progress and the craft's y together by small steps. The shared per-arm "TaxiArm"
 * compound (Phase, Amount, Level, Expand, Settle, Sections) carries the stroke from one tick to
 * the next.
 */
package com.evmevel.vehicle;

import com.evmevel.EvmeVel;
import com.evmevel.gear.ArmStoredSections;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearTaxiState;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.network.MessageGearMotion;
import com.evmevel.tiles.TileEntityLandingGear;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;

/** Taxi-only coordinated extension or contraction of native landing-gear vertical arms. */
final class TaxiModularGear {
    private TaxiModularGear() {}

    /**
     * Refuses parking while any gear tile reports a taxi phase of zero or more other than 1. Only
     * tiles with no phase below zero, or with the retained contracted endpoint (phase 1), let
     * parking go ahead.
     */
    static void requireParkable(EntityGroundVehicle craft) {
        for (TileEntity tile : craft.view.tiles.values()) {
            if (tile instanceof GearTileEntity) {
                int phase = ((GearTileEntity) tile).taxiPhase();
                if (phase >= 0 && phase != 1) {
                    throw new IllegalArgumentException("Wait for the Taxi arm height adjustment to settle before parking");
                }
            }
        }
    }

    /**
     * The result is all-or-nothing. A single active arm controller that does not match empties the
     * whole list, so taxi adjustment never runs on part of the gear.
     */
    private static List<GearTileEntity> roots(EntityGroundVehicle craft) {
        List<GearTileEntity> result = new ArrayList<>();
        for (TileEntity tile : craft.view.tiles.values()) {
            if (!craft.structure.isActive(tile.func_174877_v())) {
                continue;
            }
            // Any active native root of the other landing-gear tile type turns taxi adjustment off
            // for the whole craft.
            if (tile instanceof TileEntityLandingGear && ((TileEntityLandingGear) tile).isRoot()) {
                return Collections.emptyList();
            }
            if (tile instanceof GearTileEntity) {
                GearTileEntity gear = (GearTileEntity) tile;
                if (!gear.isController() || !gear.isLandingAssembly()) {
                    continue;
                }
                if (!gear.isOperational() || gear.mode() != GearMotion.Mode.EXTEND
                        || gear.mountDirection() != EnumFacing.DOWN
                        || gear.columns().size() != 1
                        || !GearTaxiState.supportsFoot(gear.assembly().kind())) {
                    return Collections.emptyList();
                }
                result.add(gear);
            }
        }
        // Sorts by a long computed from each position so the order is the same every tick. tick
        // relies on that, because it reads the first root's state as the reference for the rest.
        result.sort(Comparator.comparingLong(g -> g.func_174877_v().func_177986_g()));
        return result;
    }

    /**
     * Serializes the live root tile into a new compound. The result is used both as a cell's
     * replacement tile data and as a rollback snapshot.
     */
    private static NBTTagCompound saved(GearTileEntity gear, VehicleStructure structure) {
        NBTTagCompound data = gear.func_189515_b(new NBTTagCompound());
        // Carry over the Forge capabilities stored in the structure's copy of this tile.
        VehicleStructure.Cell source = structure.at(gear.func_174877_v());
        NBTTagCompound original = source == null ? null : source.tileData();
        if (original != null && original.func_74764_b("ForgeCaps")) {
            data.func_74782_a("ForgeCaps", original.func_74781_a("ForgeCaps").func_74737_b());
        }
        return data;
    }

    /**
     * Starts a fresh stroke record at phase 0 and level 0. Callers overwrite Height, Phase, Level
     * or Expand when they need other values.
     */
    private static NBTTagCompound state(GearTileEntity root, int amount) {
        NBTTagCompound state = new NBTTagCompound();
        state.func_74768_a("Schema", 1);
        state.func_74768_a("Phase", 0);
        state.func_74768_a("Height", root.assembly().columnHeight());
        state.func_74768_a("Amount", amount);
        state.func_74780_a("Level", 0.0);
        state.func_74757_a("Expand", false);
        return state;
    }

    /**
     * Maps a vertical rise onto arm progress: a rise of 0 gives progress 1, and the maximum rise
     * gives progress 0. For example, with a maximum of 7 and a rise of 3.5, smooth is 0.5, asin(0)
     * is 0, and the progress is 0.5.
     */
    private static double progress(GearTileEntity root, double rise) {
        double maximum = root.pose(0.0).footOffsetY();
        // The small tolerance accepts rounding just above the maximum. An arm whose foot offset at
        // progress 0 is not positive cannot rise at all.
        if (maximum <= 0.0 || rise > maximum + 1.0E-6) {
            throw new IllegalArgumentException("Arm cannot reach an integral grounded endpoint");
        }
        // Inverts the smoothstep curve to find the progress giving the requested rise.
        double smooth = Math.max(0.0, Math.min(1.0, 1.0 - rise / maximum));
        return 0.5 - Math.sin(Math.asin(1.0 - 2.0 * smooth) / 3.0);
    }

    /**
     * Moves every stored foot cell, and the track contact if there is one, by shift on the middle
     * (y) component only. Each entry must be a triple, or the topology is rejected.
     */
    private static void feet(NBTTagCompound tag, int shift) {
        // Tag type 11 is the int-array type, so each list element is read as an int[].
        NBTTagList old = tag.func_150295_c("GearFeet", 11);
        NBTTagList next = new NBTTagList();
        for (int index = 0; index < old.func_74745_c(); index++) {
            int[] cell = old.func_150306_c(index);
            if (cell.length != 3) {
                throw new IllegalArgumentException("Invalid wheel topology");
            }
            next.func_74742_a(new NBTTagIntArray(new int[] {
                cell[0], cell[1] + shift, cell[2]
            }));
        }
        tag.func_74782_a("GearFeet", next);
        if (tag.func_150297_b("GearTrackContact", 11)) {
            int[] position = tag.func_74759_k("GearTrackContact");
            if (position.length != 3) {
                throw new IllegalArgumentException("Invalid wheel contact");
            }
            position[1] += shift;
            tag.func_74783_a("GearTrackContact", position);
        }
    }

    /**
     * Pairs a candidate structure with the upward shift that normalized applied. Callers subtract
     * that shift from the world y so the shifted cells land in place.
     */
    private static final class Plan {
        final VehicleStructure structure;
        final int shift;

        Plan(VehicleStructure s, int dy) {
            this.structure = s;
            this.shift = dy;
        }
    }

    /**
     * Builds the structure for the fully contracted (expand false) or fully extended (expand true)
     * endpoint from the current cells. It throws IllegalArgumentException whenever the arm, wheel
     * or retained data differs from what the stroke expects.
     */
    private static Plan endpoint(EntityGroundVehicle craft, List<GearTileEntity> roots,
                                 boolean expand, int amount) {
        // Keyed by position, so that removing moved or stored cells and putting back the rewritten
        // root works in place. The insertion order is kept for the final list.
        Map<BlockPos, VehicleStructure.Cell> cells = new LinkedHashMap<>();
        for (VehicleStructure.Cell cell : craft.structure.cells) {
            cells.put(cell.pos, cell);
        }
        Map<BlockPos, VehicleStructure.Cell> added = new LinkedHashMap<>();
        for (GearTileEntity gear : roots) {
            NBTTagCompound saved = gear.taxiState();
            // During a stroke the saved Height is the full height from before contraction. It is
            // used because columnHeight may already report the shortened column.
            int full = saved == null ? gear.assembly().columnHeight() : saved.func_74762_e("Height");
            int shortHeight = full - amount;
            Set<BlockPos> column = new HashSet<>();
            // Holds the arm's own column positions, offset by each y from 0 to columnHeight - 1.
            // The member loop below skips them so that column blocks are not moved like wheels.
            for (int y = 0; y < gear.assembly().columnHeight(); y++) {
                column.add(gear.func_174877_v().func_177979_c(y));
            }
            List<VehicleStructure.Cell> sections = new ArrayList<>();
            // When contracting, the lowest amount sections are removed. For example, with full 9
            // and amount 4, shortHeight is 5 and offsets 5 to 8 are taken out: four extender
            // cells, each of which must carry tile data.
            if (!expand) {
                for (int y = shortHeight; y < full; y++) {
                    BlockPos at = gear.func_174877_v().func_177979_c(y);
                    VehicleStructure.Cell cell = cells.remove(at);
                    if (cell == null || !(cell.state.func_177230_c() instanceof GearBlock)
                            || ((GearBlock) cell.state.func_177230_c()).kind() != GearBlock.Kind.EXTENDER
                            || !cell.hasTileData()) {
                        throw new IllegalArgumentException("Arm sections changed before Taxi contraction");
                    }
                    // Stored relative to the root position, so that the cells can be restored
                    // under the root later even after the structure has been renormalized.
                    sections.add(new VehicleStructure.Cell(at.func_177973_b(gear.func_174877_v()),
                        cell.state, VehicleTileData.translated(cell.tileData(),
                        BlockPos.field_177992_a.func_177973_b(gear.func_174877_v()))));
                }
            } else {
                // Restoring needs the phase-1 record written by a contraction. Without it there is
                // nothing to put back.
                if (saved == null || saved.func_74762_e("Phase") != 1) {
                    throw new IllegalArgumentException("Missing retained native arm sections");
                }
                for (VehicleStructure.Cell cell : ArmStoredSections.retained(
                        saved.func_74775_l("Sections"))) {
                    if (cell.state.func_177230_c() != gear.func_145838_q()) {
                        throw new IllegalArgumentException(
                            "Retained arm sections do not match their controller");
                    }
                    // Re-anchors each retained relative cell at the root's present position. Two
                    // sections landing on the same position is treated as an overlap.
                    BlockPos at = gear.func_174877_v().func_177971_a(cell.pos);
                    VehicleStructure.Cell material = new VehicleStructure.Cell(at, cell.state,
                        VehicleTileData.translated(cell.tileData(), gear.func_174877_v()));
                    if (added.put(at, material) != null) {
                        throw new IllegalArgumentException("Arm section footprints overlap");
                    }
                }
            }
            // Wheel members move by +amount when contracting and by -amount when expanding, the
            // same shift that feet applies to the root's stored foot cells.
            int delta = expand ? -amount : amount;
            for (BlockPos at : gear.members()) {
                if (column.contains(at)) {
                    continue;
                }
                VehicleStructure.Cell cell = cells.remove(at);
                if (cell == null || !(cell.state.func_177230_c() instanceof GearBlock)) {
                    throw new IllegalArgumentException("Wheel membership changed before Taxi adjustment");
                }
                BlockPos target = at.func_177981_b(delta);
                NBTTagCompound data = cell.hasTileData()
                    ? VehicleTileData.translated(cell.tileData(), new BlockPos(0, delta, 0)) : null;
                // The owner offset is recomputed from the new target, so each moved member still
                // points at its controller.
                if (data != null && data.func_150297_b("GearOwnerOffset", 4)) {
                    data.func_74772_a("GearOwnerOffset", gear.func_174877_v().func_177973_b(target).func_177986_g());
                }
                if (added.put(target, new VehicleStructure.Cell(target, cell.state, data)) != null) {
                    throw new IllegalArgumentException("Wheel footprints overlap");
                }
            }
            // Rewrites the root as at rest in the new shape: progress 1, the height of the
            // endpoint, feet shifted, and any block or error flag cleared.
            NBTTagCompound data = saved(gear, craft.structure);
            data.func_74768_a("GearHeight", expand ? full : shortHeight);
            feet(data, delta);
            data.func_74780_a("GearProgress", 1.0);
            // Raises the revision one above the live tile's motion revision.
            data.func_74768_a("GearRevision", gear.motionRevision() + 1);
            data.func_74757_a("GearBlocked", false);
            data.func_74778_a("GearError", "");
            if (expand) {
                data.func_82580_o("TaxiArm");
                data.func_74757_a("GearTargetDeployed", true);
            } else {
                // The contracted endpoint keeps a phase-1 record holding the full height, the
                // level equal to amount, and the removed sections. Expansion needs all of these
                // later, and GearTaxiState.validate checks the record before it is stored.
                NBTTagCompound retained = state(gear, amount);
                retained.func_74768_a("Height", full);
                retained.func_74768_a("Phase", 1);
                retained.func_74780_a("Level", amount);
                retained.func_74782_a("Sections", ArmStoredSections.retain(sections));
                GearTaxiState.validate(retained);
                data.func_74782_a("TaxiArm", retained);
                data.func_74757_a("GearTargetDeployed", false);
            }
            // The root cell must still be in the map. If a removal above took it out, the plan
            // cannot be completed.
            VehicleStructure.Cell root = cells.get(gear.func_174877_v());
            if (root == null) {
                throw new IllegalArgumentException("Missing native arm root");
            }
            cells.put(root.pos, new VehicleStructure.Cell(root.pos, root.state, data));
        }
        // Moved wheels and restored sections are added only after all roots are processed. Any one
        // landing on a cell that is still occupied fails the whole plan.
        for (Map.Entry<BlockPos, VehicleStructure.Cell> entry : added.entrySet()) {
            if (cells.putIfAbsent(entry.getKey(), entry.getValue()) != null) {
                throw new IllegalArgumentException("Adjusted landing gear overlaps the craft");
            }
        }
        return normalized(craft, new ArrayList<>(cells.values()));
    }

    /**
     * Shifts every cell up so that no y is below 0. minY starts at 0, so the shift is never
     * negative. For example, wheels moved down to y -4 give a shift of 4, and every cell, the seat
     * and the translated tile data move up by 4.
     */
    private static Plan normalized(EntityGroundVehicle craft, List<VehicleStructure.Cell> cells) {
        int minY = 0;
        for (VehicleStructure.Cell cell : cells) {
            minY = Math.min(minY, cell.pos.func_177956_o());
        }
        int shift = -minY;
        List<VehicleStructure.Cell> normalized = new ArrayList<>();
        BlockPos delta = new BlockPos(0, shift, 0);
        for (VehicleStructure.Cell cell : cells) {
            normalized.add(new VehicleStructure.Cell(cell.pos.func_177971_a(delta), cell.state,
                cell.hasTileData() ? VehicleTileData.translated(cell.tileData(), delta) : null));
        }
        return new Plan(new VehicleStructure(normalized, craft.structure.seat.func_177971_a(delta),
            craft.structure.facing, craft.structure.gearCount), shift);
    }

    /**
     * Checks a candidate structure at world height y and returns its collision geometry for
     * publish. It throws IllegalArgumentException on the first failed check and changes nothing.
     */
    private static VehicleCollision validate(EntityGroundVehicle craft, Plan plan, double y) {
        VehicleWorld view = new VehicleWorld(craft.field_70170_p, plan.structure,
            craft.currentCouplerScope());
        for (VehicleStructure.Cell cell : plan.structure.cells) {
            // Each cell that carries tile data must produce a tile in the preview world. Otherwise
            // that data would be lost on install.
            if (cell.hasTileData() && !view.tiles.containsKey(cell.pos)) {
                throw new IllegalArgumentException("Landing gear block data cannot be installed");
            }
        }
        VehicleRotation.validate(plan.structure, view);
        try {
            // Encodes now, so that a structure that cannot be saved is refused before it is
            // installed.
            plan.structure.encode();
        } catch (IOException failure) {
            throw new IllegalArgumentException("Adjusted craft cannot be saved", failure);
        }
        VehicleCollision geometry = new VehicleCollision(view);
        // The terrain around the pose must be loaded before the obstruction test below can mean
        // anything.
        if (!geometry.loaded(craft.field_70170_p, craft.field_70165_t, y, craft.field_70161_v,
                0.0, 0.0, 0.0, craft.field_70177_z)) {
            throw new IllegalArgumentException("Landing adjustment reaches unloaded terrain");
        }
        VehiclePose pose = new VehiclePose(craft.field_70165_t, y, craft.field_70161_v, craft.field_70177_z);
        for (AxisAlignedBB box : geometry.boxes) {
            // Each box is shrunk by 1.0E-6 so that faces which only touch existing blocks do not
            // count as obstructions.
            AxisAlignedBB at = pose.world(box, plan.structure.bounds.field_72336_d / 2.0,
                plan.structure.bounds.field_72334_f / 2.0).func_186664_h(1.0E-6);
            if (!craft.field_70170_p.func_184144_a(craft, at).isEmpty()) {
                throw new IllegalArgumentException("Landing adjustment is obstructed");
            }
        }
        return geometry;
    }

    /**
     * Installs a validated plan at height y and then sends the new structure to nearby players.
     */
    private static void publish(EntityGroundVehicle craft, Plan next, double y,
                                VehicleCollision geometry) {
        // Snapshots the structure, y and hover target so that a failure inside install or the
        // moves can be undone.
        VehicleStructure original = craft.structure;
        double oldY = craft.field_70163_u;
        double oldHover = craft.hoverTarget;
        try {
            craft.install(next.structure, geometry);
            craft.func_70107_b(craft.field_70165_t, y, craft.field_70161_v);
            craft.view.origin = new BlockPos(craft.field_70165_t, y, craft.field_70161_v);
            // The hover target moves by the same amount as the craft, so the craft does not try to
            // go back to its old height.
            craft.hoverTarget += y - oldY;
            craft.signals.open();
        } catch (RuntimeException | LinkageError failure) {
            try {
                craft.install(original);
            } catch (RuntimeException | LinkageError rollback) {
                failure.addSuppressed(rollback);
                craft.retainUnavailableSnapshot(original);
            }
            craft.func_70107_b(craft.field_70165_t, oldY, craft.field_70161_v);
            if (craft.view != null) {
                craft.view.origin = new BlockPos(craft);
            }
            craft.hoverTarget = oldHover;
            throw failure;
        }
        // Sent only to server-side players for which this distance value from the craft is under
        // 65536, and only after a successful install.
        for (EntityPlayer player : craft.field_70170_p.field_73010_i) {
            if (player instanceof EntityPlayerMP
                    && player.func_70068_e(craft) < 65536.0) {
                VehicleNetwork.send((EntityPlayerMP) player, craft.structure, craft.func_145782_y(),
                    craft.func_110124_au(), new BlockPos(craft), false, false);
            }
        }
    }

    /**
     * Reports a refusal on the arm, in the log and to the coupling actor if that player can be
     * found.
     */
    private static void error(EntityGroundVehicle craft, GearTileEntity gear, String message) {
        // Returns early when the same message is already showing. A refusal that repeats every
        // tick therefore logs and notifies only once.
        if (Objects.equals(gear.error(), message)) {
            return;
        }
        gear.showError(message);
        EvmeVel.logger.info("Taxi landing adjustment refused at {}: {}", gear.func_174877_v(),
            message);
        UUID owner = craft.couplingActor();
        EntityPlayer player = owner == null ? null : craft.field_70170_p.func_152378_a(owner);
        if (player != null) {
            player.func_146105_b(new TextComponentString(message), true);
        }
    }

    /**
     * Runs once after load while loadedTaxiSupportCheck is set. If the saved pose has sunk feet
     * into terrain, it lifts the craft by up to about one block. Any overlap away from the feet is
     * a hard failure.
     */
    private static void recoverLoadedSupport(EntityGroundVehicle craft, List<GearTileEntity> roots) {
        if (!craft.loadedTaxiSupportCheck) {
            return;
        }
        Set<AxisAlignedBB> feet = new HashSet<>();
        for (GearTileEntity root : roots) {
            // A root's foot boxes are taken as the last count boxes from its geometry at its
            // current progress. Fewer boxes than feet means the saved geometry cannot be trusted.
            List<AxisAlignedBB> boxes = GearGeometry.boxes(root, root.progress());
            int count = root.assembly().feet().size();
            if (count > boxes.size()) {
                throw new IllegalArgumentException("Saved landing foot geometry is unavailable");
            }
            feet.addAll(boxes.subList(boxes.size() - count, boxes.size()));
        }
        VehicleCollision.Raw raw = VehicleCollision.capture(craft.view);
        if (!raw.complete) {
            throw new IllegalArgumentException("Saved landing geometry is unavailable");
        }
        VehiclePose pose = new VehiclePose(craft.field_70165_t, craft.field_70163_u,
            craft.field_70161_v, craft.field_70177_z);
        double rise = 0.0;
        for (AxisAlignedBB box : raw.boxes) {
            AxisAlignedBB at = pose.world(box, craft.structure.bounds.field_72336_d / 2.0,
                craft.structure.bounds.field_72334_f / 2.0).func_186664_h(1.0E-6);
            for (AxisAlignedBB obstacle : craft.field_70170_p.func_184144_a(craft, at)) {
                // Only foot boxes may touch anything, and an obstacle may not reach above the top
                // of the foot, since lifting could not clear it.
                if (!feet.contains(box)
                        || obstacle.field_72337_e > at.field_72337_e + 1.0E-5) {
                    throw new IllegalArgumentException("Saved landing pose intersects an obstacle outside its feet");
                }
                // The rise is the deepest penetration found. For example, a foot bottom at 64.3
                // resting on an obstacle whose top is 65.0 needs a rise of about 0.7.
                rise = Math.max(rise, obstacle.field_72337_e - (at.field_72338_b - 1.0E-6));
            }
        }
        // No penetration: the check is finished and will not run again.
        if (rise == 0.0) {
            craft.loadedTaxiSupportCheck = false;
            return;
        }
        // A penetration of more than one block, plus a small tolerance, is refused and not lifted.
        if (rise > 1.000001) {
            throw new IllegalArgumentException("Saved landing feet cannot be recovered safely");
        }
        if (!craft.collision.loaded(craft.field_70170_p, craft.field_70165_t, craft.field_70163_u,
                craft.field_70161_v, 0.0, rise, 0.0, craft.field_70177_z)) {
            throw new IllegalArgumentException("Saved landing recovery reaches unloaded terrain");
        }
        for (AxisAlignedBB box : raw.boxes) {
            AxisAlignedBB at = pose.world(box, craft.structure.bounds.field_72336_d / 2.0,
                craft.structure.bounds.field_72334_f / 2.0).func_186664_h(1.0E-6);
            // Every box must be clear at the lifted height. Anything met along the way must be
            // something the box already overlaps, such as the ground under a foot.
            AxisAlignedBB target = at.func_72317_d(0.0, rise, 0.0);
            if (!craft.field_70170_p.func_184144_a(craft, target).isEmpty()) {
                throw new IllegalArgumentException("Saved landing recovery is obstructed above the craft");
            }
            for (AxisAlignedBB obstacle : craft.field_70170_p.func_184144_a(craft,
                    at.func_111270_a(target))) {
                if (!obstacle.func_72326_a(at)) {
                    throw new IllegalArgumentException("Saved landing recovery crosses an obstacle");
                }
            }
        }
        // Moves up by the rise, raises the hover target to match, zeroes that velocity component
        // and clears the flag.
        craft.func_70107_b(craft.field_70165_t, craft.field_70163_u + rise, craft.field_70161_v);
        craft.view.origin = new BlockPos(craft);
        craft.hoverTarget += rise;
        craft.field_70181_x = 0.0;
        craft.loadedTaxiSupportCheck = false;
        EvmeVel.logger.info("Recovered saved Taxi foot penetration by {} blocks", rise);
    }

    /**
     * Runs one server tick of the taxi stroke. It returns true when this tick changed or published
     * something, or reported a refusal, and false when there is nothing to do.
     */
    static boolean tick(EntityGroundVehicle craft) {
        // Returns false at once when the world's flag is set, so only the other side drives the
        // stroke.
        if (craft.field_70170_p.field_72995_K) {
            return false;
        }
        // Hovering or flying rules out taxi adjustment and cancels any pending support check after
        // load.
        if (craft.hover || craft.flying()) {
            craft.loadedTaxiSupportCheck = false;
            return false;
        }
        List<GearTileEntity> roots = roots(craft);
        // Fewer than three matching arms: input is still processed. An error is shown only on arms
        // that are not special swing-arm controllers with landing-angle version 1, whose target is
        // not set, and that have no folded wheel support at their progress.
        if (roots.size() < 3) {
            craft.loadedTaxiSupportCheck = false;
            for (TileEntity tile : craft.view.tiles.values()) {
                if (tile instanceof GearTileEntity && craft.structure.isActive(tile.func_174877_v())) {
                    GearTileEntity gear = (GearTileEntity) tile;
                    if (gear.isController() && gear.isLandingAssembly()) {
                        gear.input();
                        if ((!gear.isSwingArmController() || gear.landingAnglesVersion() != 1)
                                && !gear.target() && !gear.foldedWheelSupport(gear.progress())) {
                            error(craft, gear, "Taxi height adjustment requires at least three"
                                + " matching vertical wheel or track arms");
                        }
                    }
                }
            }
            return false;
        }
        for (GearTileEntity gear : roots) {
            gear.input();
        }
        // The direction comes from the first root's record, or is extend when no record exists. A
        // single arm whose target differs overrides it, so one toggled arm reverses the whole set.
        NBTTagCompound first = roots.get(0).taxiState();
        boolean retained = first != null;
        boolean expand = retained ? first.func_74767_n("Expand") : true;
        for (GearTileEntity gear : roots) {
            if (gear.target() != expand) {
                expand = gear.target();
                break;
            }
        }
        if (!retained) {
            craft.loadedTaxiSupportCheck = false;
        }
        // With no stroke in progress and an extend request, the arms are already at full height.
        if (!retained && expand) {
            return false;
        }
        // A new contraction asks for 7 blocks. The loop below reduces it to what every arm allows.
        int amount = retained ? first.func_74762_e("Amount") : 7;
        double level = retained ? first.func_74769_h("Level") : 0.0;
        try {
            if (retained) {
                recoverLoadedSupport(craft, roots);
            }
            for (GearTileEntity gear : roots) {
                NBTTagCompound state = gear.taxiState();
                // Every arm in a stroke must hold an identical Amount, Level and Phase. A mismatch
                // means the arms have drifted apart, and the stroke is refused.
                if (retained) {
                    if (state == null || state.func_74762_e("Amount") != amount
                            || Math.abs(state.func_74769_h("Level") - level) > 1.0E-6
                            || state.func_74762_e("Phase") != first.func_74762_e("Phase")) {
                        throw new IllegalArgumentException(
                            "Taxi landing arms must share one height adjustment");
                    }
                } else if (gear.progress() != 1.0 || state != null) {
                    throw new IllegalArgumentException("Return every landing arm to rest first");
                } else {
                    // Each arm keeps at least one section. For example, column heights 5 and 9
                    // give min(7, 4, 8) = 4. A column of height 1 drives the amount to 0 and is
                    // refused below.
                    amount = Math.min(amount, gear.assembly().columnHeight() - 1);
                }
            }
            if (amount < 1) {
                throw new IllegalArgumentException("Landing arms already have their shortest native height");
            }
            if (!retained) {
                // The target height subtracts amount for the lowered craft and the normalization
                // shift for the re-based cells.
                Plan endpoint = endpoint(craft, roots, false, amount);
                validate(craft, endpoint, craft.field_70163_u - amount - endpoint.shift);
                for (GearTileEntity gear : roots) {
                    // The contracted endpoint has been validated before any arm state is written.
                    gear.target(false);
                    gear.taxiState(state(gear, amount));
                }
                // Falls through into the stepping code below in the same tick, so the first 0.05
                // step starts at once.
                expand = false;
                first = roots.get(0).taxiState();
                retained = true;
            }
            // Phase 1 means the contracted endpoint is installed and sections are stored. It waits
            // there until an expand request arrives.
            if (first.func_74762_e("Phase") == 1) {
                if (!expand) {
                    return false;
                }
                Plan full = endpoint(craft, roots, true, amount);
                // Checks first that the full-height shape fits at the raised height, before any
                // in-between pose is installed.
                validate(craft, full, craft.field_70163_u + amount - full.shift);
                VehicleWorld preview = new VehicleWorld(craft.field_70170_p, full.structure,
                    craft.currentCouplerScope());
                List<VehicleStructure.Cell> cells = new ArrayList<>();
                // Reinstalls the full-height arms at the craft's present y, with each controller
                // marked as phase 2 at level amount. Its progress is set so the feet stay where
                // the short arms left them; later ticks then step Level back toward 0.
                for (VehicleStructure.Cell cell : full.structure.cells) {
                    TileEntity raw = preview.func_175625_s(cell.pos);
                    if (raw instanceof GearTileEntity && ((GearTileEntity) raw).isController()
                            && ((GearTileEntity) raw).isLandingAssembly()) {
                        GearTileEntity projected = (GearTileEntity) raw;
                        NBTTagCompound data = cell.tileData();
                        NBTTagCompound motion = state(projected, amount);
                        motion.func_74768_a("Phase", 2);
                        motion.func_74780_a("Level", amount);
                        motion.func_74757_a("Expand", true);
                        data.func_74782_a("TaxiArm", motion);
                        data.func_74780_a("GearProgress", progress(projected, amount));
                        cells.add(new VehicleStructure.Cell(cell.pos, cell.state, data));
                    } else {
                        cells.add(cell);
                    }
                }
                Plan moving = new Plan(new VehicleStructure(cells, full.structure.seat,
                    full.structure.facing, full.structure.gearCount), full.shift);
                VehicleCollision geometry = validate(craft, moving, craft.field_70163_u - full.shift);
                publish(craft, moving, craft.field_70163_u - full.shift, geometry);
                return true;
            }
            // Each tick moves the level by 0.05 toward the goal: up to amount when contracting,
            // down to 0 when expanding. For example, level 0 with amount 4 gives next 0.05, and
            // reaching 4 takes 80 steps.
            double next = expand ? Math.max(0.0, level - 0.05)
                : Math.min(amount, level + 0.05);
            // A positive delta (contracting) lowers the craft by delta, and a negative delta
            // raises it.
            double delta = next - level;
            Map<GearTileEntity, Double> before = new LinkedHashMap<>();
            VehiclePose oldPose = new VehiclePose(craft.field_70165_t, craft.field_70163_u,
                craft.field_70161_v, craft.field_70177_z);
            VehiclePose newPose = new VehiclePose(craft.field_70165_t,
                craft.field_70163_u - delta, craft.field_70161_v, craft.field_70177_z);
            Map<BlockPos, Double> desired = new LinkedHashMap<>();
            for (GearTileEntity gear : roots) {
                desired.put(gear.func_174877_v(), progress(gear, next));
            }
            // If the collision cache is not ready for the requested poses, the step waits a tick
            // and returns true without changes.
            if (!craft.collisionCache.readyForCanopyPose(craft.view, desired)) {
                return true;
            }
            List<AxisAlignedBB> old = VehicleCollision.capture(craft.view).boxes;
            try {
                // Progress is set to the next value only for the checks below. The finally block
                // puts each arm back whether or not the checks pass.
                for (GearTileEntity gear : roots) {
                    before.put(gear, gear.progress());
                    gear.captureProgress(progress(gear, next));
                }
                // Checks that each arm's swept boxes between the old and new progress miss the
                // craft's other blocks. The number of boxes must stay the same to pair old and new
                // boxes by index.
                for (GearTileEntity gear : roots) {
                    List<AxisAlignedBB> from = GearGeometry.boxes(gear, before.get(gear));
                    List<AxisAlignedBB> to = GearGeometry.boxes(gear, gear.progress());
                    if (from.size() != to.size()) {
                        throw new IllegalArgumentException("Landing geometry changed during the stroke");
                    }
                    for (int i = 0; i < to.size(); i++) {
                        if (!GearGeometry.foreign(craft.view, gear, GearGeometry.swept(gear, i, from.get(i),
                                to.get(i), before.get(gear), gear.progress())).isEmpty()) {
                            throw new IllegalArgumentException("Landing arm movement intersects the craft");
                        }
                    }
                }
                // Each new world box, at the lowered or raised pose, is joined with its old box.
                // The joined region must be loaded and empty of world collisions.
                VehicleCollision.Raw changed = VehicleCollision.capture(craft.view);
                if (!changed.complete || old.size() != changed.boxes.size()) {
                    throw new IllegalArgumentException("Landing geometry is unavailable");
                }
                for (int i = 0; i < old.size(); i++) {
                    AxisAlignedBB a = oldPose.world(old.get(i), craft.structure.bounds.field_72336_d / 2.0,
                        craft.structure.bounds.field_72334_f / 2.0);
                    AxisAlignedBB b = newPose.world(changed.boxes.get(i), craft.structure.bounds.field_72336_d / 2.0,
                        craft.structure.bounds.field_72334_f / 2.0);
                    AxisAlignedBB sweep = a.func_111270_a(b).func_186664_h(1.0E-6);
                    if (!craft.field_70170_p.func_175706_a(new BlockPos(sweep.field_72340_a, sweep.field_72338_b,
                            sweep.field_72339_c), new BlockPos(sweep.field_72336_d, sweep.field_72337_e,
                            sweep.field_72334_f), false)
                            || !craft.field_70170_p.func_184144_a(craft, sweep).isEmpty()) {
                        throw new IllegalArgumentException("Taxi arm height movement is obstructed");
                    }
                }
            } finally {
                for (Map.Entry<GearTileEntity, Double> entry : before.entrySet()) {
                    entry.getKey().captureProgress(entry.getValue());
                }
            }
            // The stroke is complete at level 0 (fully expanded) or at amount (fully contracted).
            boolean complete = next == 0.0 || Math.abs(next - amount) < 1.0E-8;
            // Hold the fully contracted pose for a number of ticks before publishing the endpoint.
            int settling = 0;
            // On the tick the level first reaches amount, settling starts at 12 and is stored as
            // 11. Later ticks count down through Settle. The endpoint is published on the first
            // tick that reads 0, which is 12 ticks after arrival.
            if (!expand && Math.abs(next - amount) < 1.0E-8) {
                settling = level < amount - 1.0E-8
                    ? 12
                    : first.func_74762_e("Settle");
                if (settling > 0) {
                    settling--;
                    complete = false;
                }
            }
            // A finished contraction becomes the short endpoint structure. A finished expansion
            // (next 0) falls through instead and just resets the arms.
            if (complete && next > 0.0) {
                Plan endpoint = endpoint(craft, roots, false, amount);
                VehicleCollision geometry = validate(craft, endpoint, craft.field_70163_u - delta - endpoint.shift);
                publish(craft, endpoint, craft.field_70163_u - delta - endpoint.shift, geometry);
                return true;
            }
            // Snapshots each root and the craft's height so that the in-place update below can be
            // undone.
            VehicleStructure original = craft.structure;
            double oldY = craft.field_70163_u;
            double oldHover = craft.hoverTarget;
            Map<GearTileEntity, NBTTagCompound> originalRoots = new LinkedHashMap<>();
            for (GearTileEntity gear : roots) {
                originalRoots.put(gear, saved(gear, original));
            }
            // Collision was checked above; any failure while publishing rolls back to the original state.
            try {
                List<VehicleStructure.Cell> cells = new ArrayList<>();
                Map<BlockPos, NBTTagCompound> updates = new HashMap<>();
                // Writes the step into the live arm tiles. Finishing clears the record and rests
                // the arm at progress 1; otherwise the new level and direction are stored, and
                // Settle is kept only while holding at amount.
                for (GearTileEntity gear : roots) {
                    gear.target(expand);
                    gear.captureProgress(progress(gear, next));
                    NBTTagCompound motion = gear.taxiState();
                    if (complete) {
                        gear.taxiState(null);
                        gear.captureProgress(1.0);
                    } else {
                        motion.func_74780_a("Level", next);
                        motion.func_74757_a("Expand", expand);
                        if (!expand && Math.abs(next - amount) < 1.0E-8) {
                            motion.func_74768_a("Settle", settling);
                        } else {
                            motion.func_82580_o("Settle");
                        }
                        gear.taxiState(motion);
                    }
                    gear.clearTaxiError();
                    updates.put(gear.func_174877_v(), saved(gear, craft.structure));
                }
                for (VehicleStructure.Cell cell : craft.structure.cells) {
                    cells.add(updates.containsKey(cell.pos) ? new VehicleStructure.Cell(cell.pos,
                        cell.state, updates.get(cell.pos)) : cell);
                }
                // Only root cells get new tile data. The craft then moves by delta, and the
                // changed roots are sent through MessageGearMotion.
                craft.updateCanopies(new VehicleStructure(cells, craft.structure.seat,
                    craft.structure.facing, craft.structure.gearCount), true);
                craft.func_70107_b(craft.field_70165_t, craft.field_70163_u - delta, craft.field_70161_v);
                craft.view.origin = new BlockPos(craft);
                craft.hoverTarget -= delta;
                MessageGearMotion.send(craft, updates.keySet());
                return true;
            } catch (RuntimeException | LinkageError failure) {
                try {
                    for (Map.Entry<GearTileEntity, NBTTagCompound> entry : originalRoots.entrySet()) {
                        entry.getKey().func_145839_a(entry.getValue());
                    }
                    craft.updateCanopies(original, true);
                } catch (RuntimeException | LinkageError rollback) {
                    failure.addSuppressed(rollback);
                    craft.retainUnavailableSnapshot(original);
                }
                craft.func_70107_b(craft.field_70165_t, oldY, craft.field_70161_v);
                if (craft.view != null) {
                    craft.view.origin = new BlockPos(craft);
                }
                craft.hoverTarget = oldHover;
                throw failure;
            }
        } catch (RuntimeException | LinkageError denied) {
            for (GearTileEntity gear : roots) {
                error(craft, gear, denied.getMessage() == null ? "Taxi arm height adjustment refused; snapshot retained"
                    : denied.getMessage());
            }
            return true;
        }
    }
}
