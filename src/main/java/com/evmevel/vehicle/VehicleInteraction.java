/*
 * Finds which block of a ground vehicle a player is looking at and carries out a click on it.
 * pointed casts a ray from the vehicle-adjusted eye and look (eyes, look) against terrain, nearby
 * vehicles and other entities, and returns a Target for the nearest vehicle hit. supported decides
 * whether that hit may be used at all. On the server, receive limits clicks to one per tick,
 * checks the packet's entity and token, re-runs pointed, and acts only when the new target matches
 * the packet. activate then dispatches on the hit action and the held item to containers, toggles,
 * previews or boarding.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.canopy.CanopyDisplayHit;
import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.container.ContainerCockpit;
import com.evmevel.container.ContainerMaxwellDrive;
import com.evmevel.coupler.ContainerCoupler;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.BlockDoor;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;

public final class VehicleInteraction {
	/**
	 * Tick count of each player's last accepted click packet; weak keys let logged-out players
	 * drop out without explicit removal.
	 */
	private static final Map<EntityPlayerMP, Integer> lastClick = new WeakHashMap<EntityPlayerMP, Integer>();

	private VehicleInteraction() {
	}

	/**
	 * A ridden vehicle with both structure and view supplies the eye point; otherwise the player's
	 * eye position at partial tick 1.0 is used. pointed and the cockpit branch of activate both
	 * start their rays here.
	 */
	public static Vec3d eyes(EntityPlayer player) {
		Entity ridden = player.func_184187_bx();
		if (ridden instanceof EntityGroundVehicle)
			if (((EntityGroundVehicle) ridden).structure != null && ((EntityGroundVehicle) ridden).view != null)
				return ((EntityGroundVehicle) ridden).interactionEye(player);
		return player.func_174824_e(1.0F);
	}

	public static Vec3d look(EntityPlayer player) {
		// World-space look vector from pitch and yaw; a ridden vehicle maps it through
		// interactionLook so the ray direction matches the eye point from eyes.
		Vec3d world = Vec3d.func_189986_a(player.field_70125_A, player.field_70177_z);
		Entity ridden = player.func_184187_bx();
		return ridden instanceof EntityGroundVehicle ? ((EntityGroundVehicle) ridden).interactionLook(world) : world;
	}

	public static Target pointed(EntityPlayer player) {
		// Reach is the player's reach attribute capped at 8 blocks. A reach of 5 gives a 5-block
		// ray and a reach of 12 still gives 8; NaN, infinite or non-positive reach makes nothing
		// targetable.
		double range = Math.min(8.0, player.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e());
		if (!Double.isFinite(range) || range <= 0.0) return null;
		Vec3d start = eyes(player);
		Vec3d end = start.func_178787_e(look(player).func_186678_a(range));
		RayTraceResult terrain = player.field_70170_p.func_147447_a(start, end, false, true, false);
		// limit is a squared distance: a terrain hit cuts off anything farther, and with no
		// terrain hit the full range squared applies (64 at range 8).
		double limit = terrain == null ? range * range : start.func_72436_e(terrain.field_72307_f);
		Target best = null;
		AxisAlignedBB boat = new AxisAlignedBB(start.field_72450_a, start.field_72448_b, start.field_72449_c,
				end.field_72450_a, end.field_72448_b, end.field_72449_c).func_186662_g(0.001);
		for (EntityGroundVehicle craft : VehicleLookup.near(player.field_70170_p, boat)) {
			// Each hit lowers limit to its own distance, so later vehicles are traced only against
			// the shorter limit and best ends as the nearest hit. For a seated passenger not
			// walking in the cabin, their own seat is passed to trace.
			VehicleSelection.Hit hit = VehicleSelection.trace(craft, start, end, limit,
					player.func_184187_bx() == craft && !craft.walkingInCabin(player) ? craft.seatForPassenger(player) : null);
			if (hit != null) {
				limit = hit.distanceSq;
				best = new Target(craft, hit);
			}
		}
		if (best == null) return null;
		AxisAlignedBB ordinary = new AxisAlignedBB(start.field_72450_a, start.field_72448_b, start.field_72449_c,
				end.field_72450_a, end.field_72448_b, end.field_72449_c).func_186662_g(1.0);
		// Any other collidable entity that encloses the eye, or is hit at or before the chosen
		// distance, cancels the whole interaction instead of being targeted. Vehicles and the
		// ridden entity are skipped.
		for (Entity other : (List<Entity>) player.field_70170_p.func_175674_a(player, ordinary, e -> true)) {
			if (other instanceof EntityGroundVehicle || other == player.func_184187_bx() || !other.func_70067_L())
				continue;
			AxisAlignedBB box = other.func_174813_aQ().func_186662_g(other.func_70111_Y());
			RayTraceResult hit = box.func_72327_a(start, end);
			if (box.func_72318_a(start) || hit != null && start.func_72436_e(hit.field_72307_f) <= limit) return null;
		}
		return best;
	}

	public static boolean supported(EntityPlayer player, Target target) {
		// A player walking in the cabin with something other than the configurizer in hand may
		// only use doors, and only space doors for which that held item is a credential.
		if (target != null && target.craft.walkingInCabin(player) && !player.func_184614_ca().func_190926_b()
				&& player.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER) {
			if (target.hit.action != VehicleSelection.Action.DOOR) return false;
			TileEntity tile = doorTile(target);
			if (!(tile instanceof TileEntitySpaceDoor) || !((TileEntitySpaceDoor) tile).holdingCredential(player, EnumHand.MAIN_HAND))
				return false;
		}
		// The configurizer makes any hit supported. Without it, Maxwell drives and
		// signal-supporting screens count only when not sneaking, and canopies only when they can
		// open or have a display.
		return target != null && (player.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER
				|| target.hit.action == VehicleSelection.Action.CHEST || target.hit.action == VehicleSelection.Action.COUPLER
				|| target.hit.action == VehicleSelection.Action.CANOPY && canopyAction(target)
				|| target.hit.action == VehicleSelection.Action.DOOR
				|| !player.func_70093_af() && ContainerMaxwellDrive.at(target.craft.view, target.hit.cell.pos) != null
				|| target.hit.action == VehicleSelection.Action.SCREEN && !player.func_70093_af() && VehicleSignals.supports(target.craft.view, target.hit.cell.pos)
				|| target.hit.action == VehicleSelection.Action.CONTROLLER
				|| target.hit.action == VehicleSelection.Action.COCKPIT
				|| target.hit.action == VehicleSelection.Action.BOARD);
	}


	public static boolean reversibleThruster(EntityPlayer player, Target target) {
		// Thruster stepping is limited to creative-mode players and needs a loaded view.
		return player.func_184812_l_() && target != null && target.craft.view != null
				&& VehicleSignals.thruster(target.craft.view, target.hit.cell.pos);
	}

	/**
	 * Returns the tile entity that holds a door's state. Large programmable doors report their
	 * root, and the upper half of a two-block vanilla door maps to the block below: a hit at y 65
	 * on an upper half reads the tile at y 64.
	 */
	private static TileEntity doorTile(Target target) {
		BlockPos pos = target.hit.cell.pos;
		VehicleWorld view = target.craft.view;
		if (target.hit.cell.state.func_177230_c() instanceof BlockLargeProgrammableDoor)
			return ((BlockLargeProgrammableDoor) target.hit.cell.state.func_177230_c()).root(view, pos);
		if (target.hit.cell.state.func_177228_b().containsKey(BlockDoor.field_176523_O)
				&& target.hit.cell.state.func_177229_b(BlockDoor.field_176523_O) == BlockDoor.EnumDoorHalf.UPPER) pos = pos.func_177977_b();
		return view.func_175625_s(pos);
	}

	private static boolean canopyAction(Target target) {
		TileEntityCanopy tile = TileEntityCanopy.at(target.craft.view, target.hit.cell.pos);
		// A canopy counts only if its owning group can open or its large form has a display.
		return tile != null && (tile.owner().opening() || tile.owner().large.hasDisplay());
	}

	/** Re-traces the player's view and acts only if it matches the packet's target; at most once per tick. */
	public static void receive(EntityPlayerMP player, VehicleNetwork.Packet packet) {
		// Only packet type 8 is handled here; dead and spectating players are ignored.
		if (player.field_70128_L || player.func_175149_v() || packet.type != 8) return;
		Integer previous = lastClick.get(player);
		if (previous != null && previous.intValue() == player.field_70173_aa) return;
		// The tick is recorded before the entity checks, so a rejected packet still uses up that
		// player's click for the tick.
		lastClick.put(player, Integer.valueOf(player.field_70173_aa));
		Entity raw = player.field_70170_p.func_73045_a(packet.entity);
		// Matching the entity id is not enough: the UUID must also equal the packet token, so an
		// id now held by another entity is refused.
		if (!(raw instanceof EntityGroundVehicle) || raw.field_70128_L || !raw.func_110124_au().equals(packet.token)) return;
		VehicleInteraction.Target target = VehicleInteraction.pointed(player);
		// The new trace must hit the same vehicle and the same cell the client sent; otherwise the
		// click is dropped.
		if (target != null && target.craft == raw && target.hit.cell.pos.equals(packet.origin)) {
			// flag selects the thruster-step path; otherwise the click goes through the player's
			// normal entity interaction with the main hand.
			if (packet.flag) {
				if (reversibleThruster(player, target) && !target.craft.ownershipBlocked && !target.craft.transferInProgress) {
					// Permission is checked at the world block containing the hit point; a denial
					// arrives as IllegalArgumentException and ends handling without stepping.
					try { VehicleService.carriedPermission(player, target.craft, new BlockPos(target.craft.toWorld(target.hit.local.field_72307_f, target.hit.cell.pos))); }
					catch (IllegalArgumentException denied) { return; }
					target.craft.signals.stepThruster(target.hit.cell.pos, true);
				}
			} else if (supported(player, target) && !target.craft.ownershipBlocked && target.craft.structure != null)
				player.func_190775_a(target.craft, EnumHand.MAIN_HAND);
		}
	}

	public static boolean activate(EntityPlayer player, Target target) {
		if (player.field_70128_L || player.func_175149_v() || !supported(player, target))
			return false;
		EntityGroundVehicle craft = target.craft;
		// The vehicle must be alive, in the player's world and assembled, and must not be blocked
		// by ownership or a transfer.
		if (craft.field_70128_L || craft.field_70170_p != player.field_70170_p || craft.structure == null || craft.ownershipBlocked || craft.transferInProgress)
			return false;
		// The client reports success once these checks pass; every effect below runs only on the
		// server.
		if (player.field_70170_p.field_72995_K) return true;
		EntityPlayerMP server = (EntityPlayerMP) player;
		// A Maxwell drive at the hit cell opens before any action branch, whatever the held item
		// or sneak state.
		if (ContainerMaxwellDrive.at(craft.view, target.hit.cell.pos) != null) {
			ContainerMaxwellDrive.open(player, craft.view, target.hit.cell.pos);
			return true;
		}
		if (target.hit.action == VehicleSelection.Action.CHEST)
			return VehicleChests.open(server, craft, target.hit.cell.pos);
		if (target.hit.action == VehicleSelection.Action.COUPLER) {
			// A coupler captured on an arm is reached through its arm control. Sneaking or the
			// configurizer opens its GUI, a plain click toggles manual mode, and the click counts
			// as handled even when no control resolves.
			if (target.hit.capturedCoupler != null) {
				VehicleArmCouplerControl control = VehicleArmCouplerControl.resolve(craft,
						target.hit.capturedCoupler.arm, target.hit.capturedCoupler.cell);
				if (control != null) {
					if (player.func_70093_af() || player.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER)
						ContainerCoupler.openCaptured(player, control);
					else control.toggleManual(player);
				}
				return true;
			}
			BlockPos coupler = target.hit.cell.pos;
			// For a block coupler, a plain click toggles manual mode only when
			// ContainerCoupler.resolve accepts the player.
			if (player.func_70093_af() || player.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER)
				ContainerCoupler.open(player, craft.view, coupler);
			else if (ContainerCoupler.resolve(player, craft.view, coupler) != null) {
				TileEntity tile = craft.view.func_175625_s(coupler);
				if (tile instanceof TileCoupler) ((TileCoupler) tile).toggleManual(player);
			}
			return true;
		}
		if (target.hit.action == VehicleSelection.Action.COCKPIT) {
			TileEntityCockpit cockpit = CockpitAssembly.root(craft.view, target.hit.cell.pos);
			if (cockpit == null) return false;
			Vec3d eye = eyes(player);
			// The eye and a point 8 blocks along the look are converted to the vehicle frame and
			// made relative to the cockpit position. A cockpit at (10,64,3) with a local eye at
			// (10.5,65.6,3.2) gives (0.5,1.6,0.2).
			Vec3d localEye = craft.toLocal(eye, cockpit.func_174877_v()).func_178788_d(new Vec3d(cockpit.func_174877_v()));
			Vec3d localLook = craft.toLocal(eye.func_178787_e(look(player).func_186678_a(8.0)), cockpit.func_174877_v())
					.func_178788_d(new Vec3d(cockpit.func_174877_v()));
			if (player.func_70093_af() || player.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER) {
				// With the configurizer and no sneak, an emergency-park control gets the first
				// chance; otherwise the cockpit GUI opens.
				if (!player.func_70093_af() && cockpit.useEmergencyPark(localEye, localLook, player)) return true;
				ContainerCockpit.open(player, cockpit);
				return true;
			}
			if (cockpit.use(localEye, localLook, player)) {
				// Signals are told only if the tile is still the one stored at its position after
				// use.
				if (craft.view.func_175625_s(cockpit.func_174877_v()) == cockpit)
					craft.signals.cockpitChanged(cockpit);
				return true;
			}
			// A click the cockpit did not use boards its seat, unless the player already rides
			// this vehicle in that exact seat; in that case the GUI opens instead.
			if (cockpit.data().seat != null && (player.func_184187_bx() != craft || craft.walkingInCabin(player)
					|| !cockpit.func_174877_v().equals(craft.seatForPassenger(player)))) {
				if (!craft.board(player, cockpit.func_174877_v()))
					VehicleNetwork.error(server, "This cockpit seat is occupied or cannot be boarded.");
				return true;
			}
			ContainerCockpit.open(player, cockpit);
			return true;
		}
		// This configurizer branch comes after the chest, coupler and cockpit branches, so those
		// keep their own configurizer handling. Any other action with the configurizer falls
		// through to a parking preview.
		if (player.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER) {
			if (target.hit.action == VehicleSelection.Action.SCREEN
					&& craft.signals.clickEmergencyPark(target.hit.cell.pos, player)) return true;
			if (target.hit.action == VehicleSelection.Action.CANOPY
					&& CanopyDisplayHit.use(TileEntityCanopy.at(craft.view, target.hit.cell.pos), player, true)) return true;
			if (target.hit.action == VehicleSelection.Action.BOARD && target.hit.cell.state.func_177230_c() instanceof BlockPilotSeat) {
				BlockPos seat = VehicleSeats.lower(target.hit.cell.state, target.hit.cell.pos);
				VehicleService.previewSeat(server, craft, seat);
			} else if (target.hit.action == VehicleSelection.Action.CONTROLLER) VehicleService.previewController(server, craft, target.hit.cell.pos);
			else VehicleService.previewParking(server, craft);
			return true;
		}
		// Without the configurizer, a controller click only previews the controller.
		if (target.hit.action == VehicleSelection.Action.CONTROLLER) {
			VehicleService.previewController(server, craft, target.hit.cell.pos);
			return true;
		}
		if (target.hit.action == VehicleSelection.Action.CANOPY) {
			TileEntityCanopy canopy = TileEntityCanopy.at(craft.view, target.hit.cell.pos);
			// A display hit takes priority; the group is toggled only for canopies that can open.
			if (CanopyDisplayHit.use(canopy, player, false)) return true;
			if (canopy == null || !canopy.owner().opening()) return false;
			if (!VehicleCanopies.toggle(craft, target.hit.cell.pos))
				VehicleNetwork.error(server, "This canopy has an incomplete captured group.");
			return true;
		}
		if (target.hit.action == VehicleSelection.Action.DOOR) {
			TileEntity door = doorTile(target);
			// Doors with a security mode above zero never toggle here. A reader hit or a held
			// credential runs the security check with the main hand, then with the off hand if
			// that fails, and the click counts as handled either way.
			if (door instanceof TileEntitySpaceDoor && ((TileEntitySpaceDoor) door).securityMode() > 0) {
				TileEntitySpaceDoor lock = (TileEntitySpaceDoor) door;
				if (lock.readerHit(target.hit.local.field_72307_f, target.hit.local.field_178784_b) || lock.holdingCredential(player, EnumHand.MAIN_HAND)) {
					int index = lock.readerIndex(target.hit.local.field_72307_f);
					if (!lock.useSecurity(player, EnumHand.MAIN_HAND, index)) lock.useSecurity(player, EnumHand.OFF_HAND, index);
				}
				return true;
			}
			if (!VehicleDoors.toggle(craft, target.hit.cell.pos))
				VehicleNetwork.error(server, "This door has an incomplete captured group.");
			return true;
		}
		// Screens return the result of the signal click itself.
		if (target.hit.action == VehicleSelection.Action.SCREEN) return craft.signals.click(target.hit.cell.pos, player);
		BlockPos seat = target.hit.cell.pos;
		// The remaining actions are boarding. The cell is normalised by VehicleSeats.lower and
		// must be a passenger seat; sneaking previews it only if it is also a pilot seat.
		seat = VehicleSeats.lower(target.hit.cell.state, seat);
		if (!craft.structure.passengerSeats().contains(seat)) return false;
		if (player.func_70093_af()) {
			if (craft.structure.pilotSeats().contains(seat)) VehicleService.previewSeat(server, craft, seat);
			return true;
		}
		if (!craft.board(player, seat)) VehicleNetwork.error(server, "This seat is occupied or cannot be boarded.");
		return true;
	}

	/**
	 * Nearest vehicle hit found by pointed, pairing the vehicle with the traced cell; the private
	 * constructor limits creation to this class.
	 */
	public static final class Target {
		public final EntityGroundVehicle craft;
		public final VehicleSelection.Hit hit;

		private Target(EntityGroundVehicle craft, VehicleSelection.Hit hit) {
			this.craft = craft;
			this.hit = hit;
		}
	}
}
