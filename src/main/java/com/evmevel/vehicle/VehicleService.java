/*
 * Handles players' vehicle requests on the server: permission checks, previews, assembly, parking,
 * mode changes and the settings of seats and controllers. A preview scans or snapshots a hull,
 * stores it per player under a fresh token and sends it through VehicleNetwork; confirm acts on it
 * later only when the token matches and the player is near its origin. Assembly and parking are
 * queued with VehicleTransfer.submit, with a success action and a failure reporter, and the world
 * tick handler at the end lets VehicleTransfer advance the queue. Refusals are
 * IllegalArgumentException messages, most of them sent back to the player as errors.
 */
package com.evmevel.vehicle;

import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.world.ProtectionProbe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Server side of the vehicle actions: who may change which block, previews that a player confirms,
 * assembly from the screens and seats, parking, and the settings of seats and controllers.
 */
@Mod.EventBusSubscriber
public final class VehicleService {
    /** Largest scan a request may run at once. */
    private static final int SCAN_BUDGET = 1 << 16;
    /** A preview is confirmed only from within this distance (squared) of its origin. */
    private static final double CONFIRM_RANGE_SQ = 64.0D * 64.0D;
    /** The open preview of each player. */
    private static final Map<UUID, Preview> previews = new HashMap<>();

    private VehicleService() {}

    /** A shown snapshot the player may confirm: assembly (craft null) or parking (parking true). */
    private static final class Preview {
        /**
         * A fresh random token per preview, so a confirm or settings packet carrying an earlier
         * preview's token is ignored.
         */
        final UUID token = UUID.randomUUID();
        final WorldServer world;
        final VehicleStructure structure;
        final BlockPos origin;
        /**
         * Null for an assembly preview; otherwise the craft being shown or parked.
         */
        final EntityGroundVehicle craft;
        final String status;
        final boolean parking;
        /**
         * The block the preview was opened from; null for a parking preview.
         */
        final BlockPos selected;

        Preview(WorldServer world, VehicleStructure structure, BlockPos origin, EntityGroundVehicle craft,
                String status, boolean parking, BlockPos selected) {
            this.world = world;
            this.structure = structure;
            this.origin = origin;
            this.craft = craft;
            this.status = status;
            this.parking = parking;
            this.selected = selected;
        }
    }

    /** One assembly request: the scan of the selected block and the mode asked for. */
    private static final class Job {
        final EntityPlayerMP actor;
        final BlockPos selected;
        final VehicleScan scan;
        boolean signal;
        boolean screen;
        /**
         * Defaults to Taxi; assembleFrom sets the mode before the job is queued.
         */
        int requestedMode = 1;

        Job(EntityPlayerMP actor, BlockPos selected) {
            this.actor = actor;
            this.selected = selected.func_185334_h();
            this.scan = new VehicleScan(actor.func_71121_q(), this.selected);
            // The whole scan runs here in steps of SCAN_BUDGET, so every job holds a finished
            // scan, with either a result or an error.
            while (!scan.step(SCAN_BUDGET)) { }
        }
    }

    // ---- permission ----

    /** Throws unless the player may break and place the block at pos. */
    public static void permission(EntityPlayerMP player, BlockPos pos) {
        // A missing or dead player is refused before the world is read.
        if (player == null || player.field_70128_L) throw new IllegalArgumentException("No player may change the block at " + pos);
        World world = player.field_70170_p;
        if (!world.func_175723_af().func_177746_a(pos)) throw new IllegalArgumentException("The block at " + pos + " is outside the world border");
        // Asks by building a break event for the current block at pos, and refuses when
        // ProtectionProbe.refused returns true.
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(world, pos, world.func_180495_p(pos), player);
        if (ProtectionProbe.refused(event)) throw new IllegalArgumentException("You may not change the block at " + pos);
    }

    /** Permission at a world position of a carried block; the craft must be in the player's world. */
    public static void carriedPermission(EntityPlayerMP player, EntityGroundVehicle craft, BlockPos pos) {
        if (craft == null || craft.field_70128_L || craft.field_70170_p != player.field_70170_p)
            throw new IllegalArgumentException("The craft is not available");
        permission(player, pos);
    }

    /** Permission for every cell of the structure placed at origin. */
    public static void authorizeAssembly(EntityPlayerMP player, VehicleStructure structure, BlockPos origin) {
        // Cell positions are in hull coordinates and are added to origin; the first refused cell
        // throws and ends the loop.
        for (VehicleStructure.Cell cell : structure.cells) permission(player, origin.func_177971_a(cell.pos));
    }

    /** Authorizes the assembly and returns the player it was authorized for. */
    public static EntityPlayerMP assemblyAllowed(WorldServer world, VehicleStructure structure, BlockPos origin, EntityPlayerMP player) {
        // An owner in another world is refused before any cell is checked.
        if (player.field_70170_p != world) throw new IllegalArgumentException("The owner is in another world");
        authorizeAssembly(player, structure, origin);
        return player;
    }

    /** Whether no living being but the owner stands where the hull at origin would be. */
    public static boolean clearOfPeople(WorldServer world, VehicleCollision geometry, BlockPos origin, EntityPlayerMP owner) {
        for (AxisAlignedBB box : geometry.boxes) {
            AxisAlignedBB placed = box.func_186670_a(origin);
            // Any live living entity other than the owner inside a placed collision box blocks the
            // hull.
            for (EntityLivingBase living : world.func_72872_a(EntityLivingBase.class, placed))
                if (living != owner && !living.field_70128_L) return false;
        }
        return true;
    }

    /** Snapshots are sent to players who may see the craft. */
    public static boolean allowSnapshot(EntityPlayerMP player, EntityGroundVehicle craft) {
        // Requires a live craft with a structure in the player's own world; distance is not
        // checked here.
        return craft != null && !craft.field_70128_L && craft.field_70170_p == player.field_70170_p && craft.structure != null;
    }

    // ---- previews ----

    public static void previewAssembly(EntityPlayerMP player, BlockPos seat) {
        // Both block previews share preview; the controller flag is only passed on as the last
        // argument of VehicleNetwork.send.
        preview(player, seat, false);
    }

    public static void previewController(EntityPlayerMP player, BlockPos controller) {
        preview(player, controller, true);
    }

    private static void preview(EntityPlayerMP player, BlockPos selected, boolean controller) {
        try {
            permission(player, selected);
            VehicleScan scan = new VehicleScan(player.func_71121_q(), selected);
            // The whole scan runs within this one request.
            while (!scan.step(SCAN_BUDGET)) { }
            if (scan.result == null) throw new IllegalArgumentException(scan.error);
            // The preview keeps this structure and origin, and confirm assembles that snapshot
            // without scanning again.
            Preview preview = new Preview(player.func_71121_q(), scan.result, scan.origin, null, "", false, selected);
            // Replaces any open preview of the player, whose token then no longer confirms.
            previews.put(player.func_110124_au(), preview);
            VehicleNetwork.send(player, scan.result, -1, preview.token, scan.origin, true, false, "", controller);
        } catch (IllegalArgumentException refused) {
            // String.valueOf turns a null message into text, so an error is always sent.
            VehicleNetwork.error(player, String.valueOf(refused.getMessage()));
        }
    }

    public static void previewController(EntityPlayerMP player, EntityGroundVehicle craft, BlockPos controller) {
        previewCraft(player, craft, controller, true);
    }

    public static void previewSeat(EntityPlayerMP player, EntityGroundVehicle craft, BlockPos seat) {
        previewCraft(player, craft, seat, false);
    }

    private static void previewCraft(EntityPlayerMP player, EntityGroundVehicle craft, BlockPos selected, boolean controller) {
        if (!allowSnapshot(player, craft)) return;
        // A snapshot of a live craft: craft is set and parking is false, so confirm does nothing
        // with it and settingsTile refuses it for world edits.
        Preview preview = new Preview(player.func_71121_q(), craft.structure, new BlockPos(craft), craft, "", false, selected);
        previews.put(player.func_110124_au(), preview);
        // The craft's own UUID is sent as the token, which is what settingsTile checks for a
        // carried craft; the preview's random token is not sent.
        VehicleNetwork.send(player, craft.structure, craft.func_145782_y(), craft.func_110124_au(), new BlockPos(craft), true, false, "", controller);
    }

    /** Shows where the craft would park; confirming parks it there. */
    public static void previewParking(EntityPlayerMP player, EntityGroundVehicle craft) {
        try {
            if (!allowSnapshot(player, craft)) throw new IllegalArgumentException("The craft is not available");
            // The plan chooses the parking origin, and validation checks the craft's rotated
            // snapshot at that origin with the player's permission.
            VehicleRotation.Plan plan = VehicleRotation.plan(craft);
            validateParking(player, craft, plan.origin, true, false);
            Preview preview = new Preview(player.func_71121_q(), plan.structure, plan.origin, craft, "", true, null);
            previews.put(player.func_110124_au(), preview);
            VehicleNetwork.send(player, plan.structure, craft.func_145782_y(), preview.token, plan.origin, true, true);
        } catch (IllegalArgumentException refused) {
            VehicleNetwork.error(player, String.valueOf(refused.getMessage()));
        }
    }

    public static void confirm(EntityPlayerMP player, UUID token) {
        // Without a mode, confirm uses Taxi.
        confirm(player, token, 1);
    }

    /** Carries out the player's open preview when the token is its own; an assembly takes the mode chosen (2 Hover, else Taxi). */
    public static void confirm(EntityPlayerMP player, UUID token, int mode) {
        Preview preview = previews.get(player.func_110124_au());
        if (preview == null || token == null || !preview.token.equals(token)) return;
        // Distance is measured to the origin corner, not to the hull's centre, and may be at most
        // 64 blocks.
        if (player.field_70170_p != preview.world || player.func_70092_e(preview.origin.func_177958_n(), preview.origin.func_177956_o(),
                preview.origin.func_177952_p()) > CONFIRM_RANGE_SQ) {
            VehicleNetwork.error(player, "Move closer to the vehicle to confirm");
            return;
        }
        // The preview is removed before anything runs, so a token confirms only once, even if the
        // queued transfer later fails.
        previews.remove(player.func_110124_au());
        WorldServer world = preview.world;
        if (preview.craft == null) {
            // The action runs later from the transfer queue, so permission is checked again at
            // that time.
            VehicleTransfer.submit(world, preview.structure, preview.origin, () -> {
                authorizeAssembly(player, preview.structure, preview.origin);
                EntityGroundVehicle craft = VehicleTransfer.assemble(world, preview.structure, preview.origin, player);
                // Hover is tried only after assembly; a refusal leaves the assembled craft as it
                // is and only reports an error.
                if (mode == 2 && !craft.setHover(true)) VehicleNetwork.error(player, "The craft cannot hover");
            }, failure -> VehicleNetwork.error(player, String.valueOf(failure.getMessage())));
        } else if (preview.parking) {
            // A parking preview parks at the previewed origin without validating it again here.
            park(player, preview.craft, preview.origin);
        }
    }

    // ---- assembly and modes ----

    /** Assembles the vehicle whose seat or controller is at pos, in Taxi mode. */
    public static void taxiAssembly(EntityPlayerMP player, BlockPos pos) {
        assembleFrom(player, pos, 1, false);
    }

    /**
     * Unlike confirm, this scans fresh at request time, and assembleSignal checks that the world
     * still matches before building.
     */
    private static void assembleFrom(EntityPlayerMP player, BlockPos pos, int mode, boolean screen) {
        try {
            permission(player, pos);
            Job job = new Job(player, pos);
            job.requestedMode = mode;
            job.screen = screen;
            if (job.scan.result == null) throw new IllegalArgumentException(job.scan.error);
            VehicleTransfer.submit(player.func_71121_q(), job.scan.result, job.scan.origin, () -> assembleSignal(job),
                    failure -> VehicleNetwork.error(player, String.valueOf(failure.getMessage())));
        } catch (IllegalArgumentException refused) {
            VehicleNetwork.error(player, String.valueOf(refused.getMessage()));
        }
    }

    /** Runs a queued assembly: authorized, assembled, then put in the mode asked for. */
    private static EntityGroundVehicle assembleSignal(Job job) throws java.io.IOException {
        WorldServer world = job.actor.func_71121_q();
        if (job.scan.result == null) throw new IllegalArgumentException(job.scan.error);
        // Blocks changed between the scan and the queued run refuse the assembly.
        if (!job.scan.result.matches(world, job.scan.origin))
            throw new IllegalArgumentException("The vehicle changed since it was scanned; try again");
        authorizeAssembly(job.actor, job.scan.result, job.scan.origin);
        EntityGroundVehicle craft = VehicleTransfer.assemble(world, job.scan.result, job.scan.origin, job.actor);
        // The pilot who sat down to assemble keeps the seat the scan started from, now a cell of the craft.
        if (!job.screen) craft.board(job.actor);
        if (job.requestedMode == 2 && !craft.setHover(true)) VehicleNetwork.error(job.actor, "The craft cannot hover");
        return craft;
    }

    /** A mode chosen on a status screen: 0 parks, 1 Taxi, 2 Hover, 3 Flight; a parked vehicle assembles. */
    public static void screenMode(EntityPlayerMP player, BlockPos screen, EntityGroundVehicle craft, int mode) {
        if (craft == null) {
            // With no craft, mode 0 does nothing and a higher mode assembles from the screen
            // block; screen is true, so the player is not boarded.
            if (mode >= 1) assembleFrom(player, screen, mode, true);
            return;
        }
        // Unlike the seat signals, refusals here are thrown to the caller.
        if (!allowSnapshot(player, craft)) throw new IllegalArgumentException("The craft is not available");
        if (craft.transferInProgress) throw new IllegalArgumentException("Wait for the current vehicle transfer.");
        if (mode == 0) {
            VehicleRotation.Plan plan = VehicleRotation.plan(craft);
            validateParking(player, craft, plan.origin, true, false);
            park(player, craft, plan.origin);
        } else if (mode == 3) {
            craft.requestFlight(player);
        } else if (craft.flying() || craft.takeoffRoll()) {
            craft.leaveFlight(mode);
        } else if (mode == 1) {
            // The result of setHover(false) is ignored.
            craft.setHover(false);
        } else if (mode == 2) {
            if (!craft.setHover(true)) throw new IllegalArgumentException("The craft cannot hover now");
        }
    }

    public static void screenEmergencyPark(EntityPlayerMP player, EntityGroundVehicle craft) {
        if (craft == null || craft.structure == null) return;
        VehicleStructure.Cell controller = craft.structure.controller();
        // Safe Park aims at the controller cell, or at the seat when the hull has no controller.
        VehicleSafePark.submit(player, craft, controller == null ? craft.structure.seat : controller.pos);
    }

    /** Safe Park from the controller dialog; the packet names the craft, its token and the selected block. */
    public static void safePark(EntityPlayerMP player, VehicleNetwork.Packet packet) {
        Entity raw = player.field_70170_p.func_73045_a(packet.entity);
        // The entity id and the token must name the same craft; an id that now belongs to an
        // entity with another UUID is ignored.
        if (!(raw instanceof EntityGroundVehicle) || !raw.func_110124_au().equals(packet.token)) return;
        EntityGroundVehicle craft = (EntityGroundVehicle) raw;
        // The selected cell must be part of the hull.
        if (craft.structure == null || craft.structure.at(packet.origin) == null) return;
        VehicleSafePark.submit(player, craft, packet.origin);
    }

    /** The pilot seat's mode order while carried: 0 parks, 1 Taxi, 2 Hover. */
    public static void modeSignal(TileEntityPilotSeat seat, EntityGroundVehicle craft, int mode) {
        if (craft.field_70128_L || craft.transferInProgress) return;
        // Mode 0 runs the full park signal, values other than 0 to 2 do nothing, and a hover
        // refusal from a seat is not reported.
        if (mode == 0) signal(seat, craft);
        else if (mode == 1) craft.setHover(false);
        else if (mode == 2) craft.setHover(true);
    }

    /** The pilot seat's park signal: the craft parks where it stands, for its owner. */
    public static void signal(TileEntityPilotSeat seat, EntityGroundVehicle craft) {
        if (craft.field_70128_L || craft.transferInProgress || !(craft.field_70170_p instanceof WorldServer)) return;
        WorldServer world = (WorldServer) craft.field_70170_p;
        // The owner is looked up by UUID in this world only; an absent owner leaves player null.
        EntityPlayer owner = seat.owner == null ? null : world.func_152378_a(seat.owner);
        EntityPlayerMP player = owner instanceof EntityPlayerMP ? (EntityPlayerMP) owner : null;
        try {
            VehicleRotation.Plan plan = VehicleRotation.plan(craft);
            // Without an owner in the world, placement is still checked but permission is not, and
            // the park runs with a null player.
            validateParking(player, craft, plan.origin, player != null, false);
            park(player, craft, plan.origin);
        } catch (IllegalArgumentException refused) {
            if (player != null) VehicleNetwork.error(player, String.valueOf(refused.getMessage()));
        }
    }

    /** The pilot asks to park from Taxi. */
    public static void taxiParking(EntityPlayerMP player, EntityGroundVehicle craft) {
        try {
            // Parking from Hover is refused; the pilot switches to Taxi first.
            if (craft.hover) throw new IllegalArgumentException("Land in Taxi mode before parking");
            VehicleRotation.Plan plan = VehicleRotation.plan(craft);
            validateParking(player, craft, plan.origin, true, false);
            park(player, craft, plan.origin);
        } catch (IllegalArgumentException refused) {
            VehicleNetwork.error(player, String.valueOf(refused.getMessage()));
        }
    }

    private static void park(EntityPlayerMP player, EntityGroundVehicle craft, BlockPos origin) {
        WorldServer world = (WorldServer) craft.field_70170_p;
        // Parking is queued like assembly; a failure is reported only when there is a player to
        // tell.
        VehicleTransfer.submit(world, () -> {
            VehicleTransfer.park(world, craft, origin, player, false);
        }, failure -> {
            if (player != null) VehicleNetwork.error(player, String.valueOf(failure.getMessage()));
        });
    }

    /**
     * The craft can park at origin: it is live and idle, every target is loaded, free or its own
     * and (when authorize) the player may change it.
     */
    static void validateParking(EntityPlayerMP player, EntityGroundVehicle craft, BlockPos origin, boolean authorize, boolean safe) {
        if (craft == null || craft.field_70128_L || craft.structure == null) throw new IllegalArgumentException("The craft is not available");
        if (craft.transferInProgress) throw new IllegalArgumentException("Wait for the current vehicle transfer.");
        // The snapshot is rotated by the craft's current number of turns, so the checked cells
        // match the blocks that would be placed.
        int turns = VehicleRotation.turns(craft.field_70177_z);
        validatePlacement(authorize ? player : null, craft.field_70170_p, craft.rotatedSnapshot(turns), origin);
    }

    /**
     * Checks a structure the caller supplies as it is, with permission whenever player is given.
     */
    public static void validatePreparedParking(EntityPlayerMP player, EntityGroundVehicle craft, VehicleStructure structure, BlockPos origin) {
        if (craft == null || craft.field_70128_L) throw new IllegalArgumentException("The craft is not available");
        validatePlacement(player, craft.field_70170_p, structure, origin);
    }

    private static void validatePlacement(EntityPlayerMP player, World world, VehicleStructure structure, BlockPos origin) {
        // Each cell is checked in the order loaded, height, fit, permission, and the first failing
        // cell decides the message.
        for (VehicleStructure.Cell cell : structure.cells) {
            BlockPos at = origin.func_177971_a(cell.pos);
            if (!world.func_175667_e(at)) throw new IllegalArgumentException("Load the complete parking area first");
            // The target height must lie between 0 and 255 inclusive.
            if (at.func_177956_o() < 0 || at.func_177956_o() > 255) throw new IllegalArgumentException("The craft does not fit in the world height here");
            net.minecraft.block.state.IBlockState state = world.func_180495_p(at);
            // A cell fits only where the target is air or its material allows replacing; anything
            // else refuses the whole placement.
            if (!state.func_177230_c().isAir(state, world, at) && !state.func_185904_a().func_76222_j())
                throw new IllegalArgumentException("The craft does not fit here: blocked at " + at);
            if (player != null) permission(player, at);
        }
    }

    /** Cells a parked hull may rest on: the positions right below its lowest cells, in hull coordinates. */
    public static Set<BlockPos> parkingTargets(VehicleWorld view) {
        Set<BlockPos> result = new HashSet<>();
        for (VehicleStructure.Cell cell : view.structure.cells) {
            BlockPos below = cell.pos.func_177977_b();
            // Example: a column with cells at y 0 and 1 yields only (x, -1, z); a cell above an
            // overhang also yields the empty cell under it.
            if (view.structure.at(below) == null) result.add(below);
        }
        return result;
    }

    // ---- settings ----

    /** The seat or controller a settings packet names: in a carried craft, or in the world near an open preview. */
    private static TileEntityPilotSeat settingsTile(EntityPlayerMP player, VehicleNetwork.Packet packet, EntityGroundVehicle[] carried) {
        // An entity id of zero or more means a carried craft; otherwise the packet refers to the
        // player's open block preview.
        if (packet.entity >= 0) {
            Entity raw = player.field_70170_p.func_73045_a(packet.entity);
            if (!(raw instanceof EntityGroundVehicle) || !raw.func_110124_au().equals(packet.token)) return null;
            EntityGroundVehicle craft = (EntityGroundVehicle) raw;
            // A blocked ownership, a dead craft or an origin outside the hull each refuse without
            // an error.
            if (craft.structure == null || craft.ownershipBlocked || craft.field_70128_L || craft.structure.at(packet.origin) == null) return null;
            // The same 64-block reach as confirm, measured to the craft entity.
            if (player.func_70068_e(craft) > CONFIRM_RANGE_SQ) return null;
            TileEntity tile = craft.view.func_175625_s(packet.origin);
            if (!(tile instanceof TileEntityPilotSeat)) return null;
            // Permission is checked at the world block under the seat's centre, where the craft
            // holds it now.
            carriedPermission(player, craft, new BlockPos(craft.toWorld(new Vec3d(packet.origin).func_72441_c(0.5D, 0.5D, 0.5D))));
            // carried is a one-element array that tells the caller which craft, if any, must take
            // the change.
            carried[0] = craft;
            return (TileEntityPilotSeat) tile;
        }
        Preview preview = previews.get(player.func_110124_au());
        // Only an assembly preview, with no craft, may edit world blocks, and only with its
        // current token.
        if (preview == null || !preview.token.equals(packet.token) || preview.craft != null) return null;
        // packet.origin is in hull coordinates here; adding the preview origin gives the world
        // block.
        BlockPos at = preview.origin.func_177971_a(packet.origin);
        TileEntity tile = player.field_70170_p.func_175625_s(at);
        if (!(tile instanceof TileEntityPilotSeat)) return null;
        permission(player, at);
        return (TileEntityPilotSeat) tile;
    }

    /** Writes the changed seat back into the carried craft's structure. */
    private static void commit(EntityGroundVehicle craft, BlockPos pos, TileEntity tile) {
        // A world tile only needs marking as changed; a carried tile is copied into a new
        // structure instead.
        if (craft == null) {
            tile.func_70296_d();
            return;
        }
        List<VehicleStructure.Cell> cells = new ArrayList<>(craft.structure.cells.size());
        for (VehicleStructure.Cell cell : craft.structure.cells)
            cells.add(cell.pos.equals(pos) ? new VehicleStructure.Cell(cell.pos, cell.state, tile.func_189515_b(new NBTTagCompound())) : cell);
        craft.updateSettings(new VehicleStructure(cells, craft.structure.seat, craft.structure.facing, craft.structure.gearCount));
    }

    /** Tells the preview that sent the change that it is saved (the seat's data in hull coordinates), so it sends the next. */
    private static void acknowledge(EntityPlayerMP player, VehicleNetwork.Packet packet, EntityGroundVehicle craft,
            TileEntityPilotSeat seat) {
        NBTTagCompound data = seat.func_189515_b(new NBTTagCompound());
        // For a world tile the data is shifted back into hull coordinates to match the preview;
        // the preview read here is the one settingsTile just matched.
        if (craft == null) data = VehicleTileData.translated(data,
                BlockPos.field_177992_a.func_177973_b(previews.get(player.func_110124_au()).origin));
        VehicleNetwork.acknowledge(player, packet, data);
    }

    public static void configureHeight(EntityPlayerMP player, VehicleNetwork.Packet packet) {
        EntityGroundVehicle[] carried = new EntityGroundVehicle[1];
        TileEntityPilotSeat seat = settingsTile(player, packet, carried);
        // Controllers pass the seat type check in settingsTile, so they are refused here by name.
        if (seat == null || seat instanceof TileEntityVehicleController) return;
        seat.setHeight(packet.strafe);
        commit(carried[0], packet.origin, seat);
        acknowledge(player, packet, carried[0], seat);
    }

    public static void configureTaxi(EntityPlayerMP player, VehicleNetwork.Packet packet) {
        EntityGroundVehicle[] carried = new EntityGroundVehicle[1];
        TileEntityPilotSeat seat = settingsTile(player, packet, carried);
        if (seat == null) return;
        seat.setTaxiMode(packet.flag);
        commit(carried[0], packet.origin, seat);
        acknowledge(player, packet, carried[0], seat);
    }

    /** Vehicle channels (text) and the pilot mode (forward) of a seat or controller. */
    public static void configureChannels(EntityPlayerMP player, VehicleNetwork.Packet packet) {
        EntityGroundVehicle[] carried = new EntityGroundVehicle[1];
        TileEntityPilotSeat seat = settingsTile(player, packet, carried);
        if (seat == null) return;
        ChannelList channels = ChannelList.parse(packet.text);
        // An unparsable list is thrown to the caller after settingsTile has already checked
        // permission.
        if (channels == null) throw new IllegalArgumentException("Invalid channel list");
        // The world the seat lives in: the craft's view when carried, else the player's world.
        World real = carried[0] == null ? player.field_70170_p : carried[0].view;
        seat.setVehicleChannels(channels, real);
        // The current height is passed back unchanged; only the forward value is new.
        seat.configure(packet.forward, seat.getHeight(), real);
        commit(carried[0], packet.origin, seat);
        acknowledge(player, packet, carried[0], seat);
    }

    public static void configureModeChannels(EntityPlayerMP player, UUID token, int entity, BlockPos pos, ChannelList[] channels) {
        // Builds a packet so that this call takes the same lookup and acknowledgement path as the
        // packet handlers.
        VehicleNetwork.Packet packet = new VehicleNetwork.Packet(VehicleNetwork.SETTINGS);
        packet.token = token;
        packet.entity = entity;
        packet.origin = pos;
        EntityGroundVehicle[] carried = new EntityGroundVehicle[1];
        TileEntityPilotSeat seat = settingsTile(player, packet, carried);
        if (seat == null || channels == null) return;
        // Entries beyond MODES are ignored, and a null entry leaves that mode unchanged.
        for (int mode = 0; mode < Math.min(channels.length, TileEntityPilotSeat.MODES); mode++)
            if (channels[mode] != null) seat.setModeChannels(mode, channels[mode]);
        commit(carried[0], pos, seat);
        acknowledge(player, packet, carried[0], seat);
    }

    /** Controller design: name (text), security (flag) and access card (forward); sequence 1 publishes it. */
    public static void designSettings(EntityPlayerMP player, VehicleNetwork.Packet packet) {
        EntityGroundVehicle[] carried = new EntityGroundVehicle[1];
        TileEntityPilotSeat seat = settingsTile(player, packet, carried);
        if (!(seat instanceof TileEntityVehicleController)) return;
        TileEntityVehicleController controller = (TileEntityVehicleController) seat;
        // Sequence 1 publishes and ignores the other fields; any other sequence only stores them.
        if (packet.sequence == 1) controller.publishDesign();
        else controller.designSettings(packet.text, packet.flag, packet.forward);
        commit(carried[0], packet.origin, controller);
        acknowledge(player, packet, carried[0], controller);
    }

    /** A mode picked in the pilot dialog (forward) for the named craft. */
    public static void selectMode(EntityPlayerMP player, VehicleNetwork.Packet packet) {
        Entity raw = player.field_70170_p.func_73045_a(packet.entity);
        if (!(raw instanceof EntityGroundVehicle) || !raw.func_110124_au().equals(packet.token)) return;
        EntityGroundVehicle craft = (EntityGroundVehicle) raw;
        try {
            VehicleStructure.Cell controller = craft.structure == null ? null : craft.structure.controller();
            // Permission and the screen position use the controller's world cell, or the craft's
            // block position when the hull has no controller.
            BlockPos at = controller == null ? new BlockPos(craft) : new BlockPos(craft.toWorld(new Vec3d(controller.pos).func_72441_c(0.5D, 0.5D, 0.5D)));
            carriedPermission(player, craft, at);
            // screenMode may throw; its refusal is reported the same way as a permission refusal.
            screenMode(player, at, craft, packet.forward);
        } catch (IllegalArgumentException refused) {
            VehicleNetwork.error(player, String.valueOf(refused.getMessage()));
        }
    }

    // ---- tick ----

    @SubscribeEvent
    public static void tick(TickEvent.WorldTickEvent event) {
        // Runs once per server world per tick, in the end phase, and hands that world to
        // VehicleTransfer.tick.
        if (event.phase != TickEvent.Phase.END || !(event.world instanceof WorldServer)) return;
        VehicleTransfer.tick((WorldServer) event.world);
    }
}
