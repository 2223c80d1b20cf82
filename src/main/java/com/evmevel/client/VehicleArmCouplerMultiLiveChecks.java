/*
 * Drives a client-side, frame-by-frame check of a two-section ground vehicle joined by two
 * EAST-facing gear arms with coupler heads. tick advances a staged state machine: setup builds the
 * scene on the server, a scan and assembly turn it into one vehicle, a stone block first obstructs
 * arm B, a transmitter command moves arm A while arm B strokes passively, held jump lifts the root
 * and a second command is issued during the lift, then the vehicle must settle. Static fields
 * carry scan results, vehicle-local positions, server tick stamps and counters between frames.
 * Server work runs on the integrated server thread and is awaited, and every assertion goes
 * through need.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.client.GearRenderer;
import com.evmevel.items.ItemRedstoneTransmitter;
import com.evmevel.items.ModItems;
import com.evmevel.physics.RigidTransform;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleArmCouplerFixture;
import com.evmevel.vehicle.VehicleArmCouplerPeers;
import com.evmevel.vehicle.VehicleArmCouplers;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleTransfer;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketEntityAction;
import net.minecraft.network.play.client.CPacketHeldItemChange;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/**
 * Live client check of two EAST arm couplers in a Z line: obstruction retry, passive stroke,
 * Space lift with a command change, rotated save/reload, cargo and rendered contacts.
 */
public final class VehicleArmCouplerMultiLiveChecks
{
	/**
	 * World anchor for the whole scene. setup clears the box from BASE-(8,0,8) to BASE+(20,12,14)
	 * and lays stone one layer below it, so all fixture offsets are relative to this point.
	 */
	private static final BlockPos BASE = new BlockPos(2600, 130, 2600);
	/**
	 * Offset of the root section's pilot seat (x0=0 plus 1) and the starting cell for the scan.
	 */
	private static final BlockPos SEAT = new BlockPos(1, 2, 0);
	/**
	 * Arm i listens on CHANNEL+i, but the transmitter is set to CHANNEL alone. So only arm A
	 * receives commands, and arm B on CHANNEL+1 stays untouched and passive.
	 */
	private static final int CHANNEL = 6_154_081;
	/**
	 * Read once at class load. Unset or unrecognised values leave RIGID and MIXED false (the
	 * articulated mode), "rigid" sets only RIGID, and "mixed" sets both.
	 */
	private static final String JOIN_MODE = System.getenv("VANDOR_LABS_COUPLER_ARM_JOIN_MODE");
	private static final boolean RIGID = "rigid".equals(JOIN_MODE) || "mixed".equals(JOIN_MODE);
	private static final boolean MIXED = "mixed".equals(JOIN_MODE);
	/**
	 * Arm cells share x=3 and y=1 and differ only in z (1 and 5). They sit between the root deck
	 * (x 0..2) and the child deck (x 6..8), with the coupler heads at x 4 and 5.
	 */
	private static final BlockPos[] ARMS = {new BlockPos(3, 1, 1), new BlockPos(3, 1, 5)};

	/**
	 * Harness state persists across tick calls. frames is reset at each stage change, while
	 * counters and flags accumulate for the final checks.
	 */
	private static int stage;
	private static int frames;
	private static int checks;
	private static VehicleScan scan;
	private static UUID id;
	/**
	 * origin comes from the scan, and armA, armB and child are vehicle-local positions (world
	 * position minus origin) used to look up tiles inside the assembled vehicle.
	 */
	private static BlockPos origin, armA, armB, child;
	/**
	 * Server world time of the latest transmitter use. The second use during the lift overwrites
	 * it, so stage 6 timings count from the changed command.
	 */
	private static long commandAt;
	private static long liftAt;
	/**
	 * Last server tick seen by stage 6, so it evaluates at most once per tick however many frames
	 * render in between.
	 */
	private static long lastObserved = -1L;
	private static long peerPrepareAt;
	private static double initialY, initialBasisX, initialBasisY, largestRoll, passiveTravel;
	/**
	 * previousRoll, rollTick and rotatingNow compare roll between distinct server ticks only.
	 * Frames within one tick would see the same roll and report no rotation.
	 */
	private static double previousRoll;
	private static long rollTick = -1L;
	private static boolean rotatingNow;
	private static boolean changedDuringLift, done, reloaded;
	private static boolean obstructionRemoved;
	private static int blockedChecks, visualChecks;
	private static boolean renderCacheChecked;

	/**
	 * Overworld (dimension 0) of the integrated server.
	 */
	private static WorldServer world(Minecraft mc)
	{
		return mc.func_71401_C().func_71218_a(0);
	}

	/**
	 * The first player on the server list, which is the single acting player.
	 */
	private static EntityPlayerMP actor(Minecraft mc)
	{
		return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
	}

	private static EntityGroundVehicle craft(Minecraft mc)
	{
		// Resolves the assembled vehicle by its saved UUID, so it returns the current entity even
		// after reloadRotated replaces the original.
		return (EntityGroundVehicle) world(mc).func_175733_a(id);
	}

	private static GearTileEntity arm(EntityGroundVehicle craft, BlockPos at)
	{
		// Tiles inside the vehicle are keyed by vehicle-local position, so callers must pass armA
		// or armB and not world positions.
		return (GearTileEntity) craft.view.tiles.get(at);
	}

	/**
	 * Every call counts toward checks, pass or fail. A failure aborts with the current stage and
	 * frame count for diagnosis.
	 */
	private static void need(boolean ready, String message)
	{
		checks++;
		if (!ready)
		{
			throw new IllegalStateException("Multi-pair arm: " + message + " stage=" + stage + " frames=" + frames);
		}
	}

	private static void held(EntityPlayerMP player, net.minecraft.item.ItemStack stack)
	{
		// Forces hotbar slot 0 and puts the stack there, then syncs the container so the client
		// sees the same stack.
		player.field_71071_by.field_70461_c = 0;
		player.field_71071_by.func_70299_a(0, stack);
		player.field_71069_bz.func_75142_b();
	}

	/**
	 * Places a block the way a player click would, by using the item on the centre of the given
	 * face of backing. Success requires a SUCCESS result and the expected block in the
	 * neighbouring cell on that face.
	 */
	private static void place(EntityPlayerMP player, WorldServer world, BlockPos backing, EnumFacing face,
		Block item)
	{
		held(player, new net.minecraft.item.ItemStack(item));
		EnumActionResult result = player.func_184614_ca().func_77973_b().func_180614_a(player, world, backing,
			EnumHand.MAIN_HAND, face, 0.5F, 0.5F, 0.5F);
		need(result == EnumActionResult.SUCCESS && world.func_180495_p(backing.func_177972_a(face)).func_177230_c()
			== item, "actual item placement " + item.getRegistryName() + " result=" + result + " backing="
			+ world.func_180495_p(backing) + " target=" + world.func_180495_p(backing.func_177972_a(face))
			+ " actor=" + player.func_174791_d() + " at " + backing.func_177972_a(face));
	}

	private static void setup(WorldServer world, EntityPlayerMP player)
	{
		need(VehicleArmCouplers.runtime(), "arm Coupler runtime available by default");
		// The actor is dismounted, set to creative, made able to fly and flying, then teleported
		// above the scene before building.
		player.func_184210_p();
		player.func_71033_a(GameType.CREATIVE);
		player.field_71075_bZ.field_75101_c = true;
		player.field_71075_bZ.field_75100_b = true;
		player.func_71016_p();
		player.func_70095_a(false);
		player.func_70634_a(BASE.func_177958_n() + 1.5, BASE.func_177956_o() + 3.0, BASE.func_177952_p() + 2.5);
		for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-8, 0, -8), BASE.func_177982_a(20, 12, 14)))
		{
			world.func_175698_g(at);
		}
		for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-8, -1, -8), BASE.func_177982_a(20, -1, 14)))
		{
			world.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
		}
		// Takes the first registered telescopic landing gear that is not the non-wheeled subtype,
		// so registry order decides which wheel is used.
		Block wheel = null;
		for (Block block : Block.field_149771_c)
		{
			if (block instanceof BlockTelescopicLandingGear && !(block instanceof BlockNonWheeledLandingGear))
			{
				wheel = block;
				break;
			}
		}
		need(wheel != null, "wheeled support registered");
		// Builds two identical sections, root at x0=0 and child at x0=6. Each has three supports
		// at (0,0), (2,0) and (1,5) below a 3x7 deck at y=1.
		for (int x0 : new int[] {0, 6})
		{
			for (int[] offset : new int[][] {{0, 0}, {2, 0}, {1, 5}})
			{
				BlockPos at = BASE.func_177982_a(x0 + offset[0], 0, offset[1]);
				world.func_180501_a(at, wheel.func_176223_P(), 2);
				((TileEntityLandingGear) world.func_175625_s(at)).configure(0, 0, 0, 0);
			}
			for (int x = 0; x < 3; x++)
			{
				for (int z = 0; z < 7; z++)
				{
					world.func_180501_a(BASE.func_177982_a(x0 + x, 1, z), Blocks.field_150339_S.func_176223_P(), 2);
				}
			}
			// A downward-facing repulsor row across the section at y=2, z=2.
			for (int x = 0; x < 3; x++)
			{
				world.func_180501_a(BASE.func_177982_a(x0 + x, 2, 2),
					Block.func_149684_b("evmevel:repulsor_array").func_176223_P()
					.func_177226_a(BlockPropulsionLight.FACING, EnumFacing.DOWN), 2);
			}
			// Controller at x0 and seat at x0+1. For x0=6 the controller cell BASE+(6,2,0) is what
			// child later refers to.
			world.func_180501_a(BASE.func_177982_a(x0, 2, 0), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
			BlockPos seat = BASE.func_177982_a(x0 + 1, 2, 0);
			world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
			// Runs the seat's placement callback with the actor, as a real placement would, before
			// taxi mode is switched off on its tile.
			ModBlocks.PILOT_SEAT.func_180633_a(world, seat, world.func_180495_p(seat), player,
				new net.minecraft.item.ItemStack(ModBlocks.PILOT_SEAT));
			((TileEntityPilotSeat) world.func_175625_s(seat)).setTaxiMode(false);
			world.func_180501_a(BASE.func_177982_a(x0 + 2, 2, 3),
				Block.func_149684_b("evmevel:impulse_engine").func_176223_P(), 2);
			// The chest is placed by a real use on the deck at (x0+1,1,4), so it lands at
			// (x0+1,2,4). Root holds 11 of one item in slot 7 and child holds 7 of another in slot
			// 3. The custom names let cargo() tell them apart after assembly.
			place(player, world, BASE.func_177982_a(x0 + 1, 1, 4), EnumFacing.UP, Blocks.field_150486_ae);
			TileEntityChest cargo = (TileEntityChest) world.func_175625_s(BASE.func_177982_a(x0 + 1, 2, 4));
			cargo.func_190575_a(x0 == 0 ? "Z root cargo" : "Z child cargo");
			cargo.func_70299_a(x0 == 0 ? 7 : 3, new net.minecraft.item.ItemStack(
				x0 == 0 ? Items.field_151045_i : Items.field_151166_bC, x0 == 0 ? 11 : 7));
		}
		Block coupler = Block.func_149684_b("evmevel:square_coupler");
		for (int i = 0; i < 2; i++)
		{
			BlockPos at = BASE.func_177971_a(ARMS[i]);
			// Backing is the cell west of the arm, and placing on its EAST face puts the extender
			// exactly at the arm cell.
			place(player, world, at.func_177976_e(), EnumFacing.EAST, GearRegistry.GEAR_EXTENDER);
			GearTileEntity gear = (GearTileEntity) world.func_175625_s(at);
			// Each arm must rebuild as a single-column, unjoined arm mounted EAST. This keeps the
			// two pairs physically independent instead of forming one pad.
			need(gear != null && gear.rebuild() && gear.mountDirection() == EnumFacing.EAST,
				"actual EAST arm forms on retained backing");
			need(!gear.joinEnabled() && gear.columns().size() == 1,
				"two independently formed physical arms, not a joined pad");
			gear.operator(player);
			NBTTagCompound settings = gear.settings();
			// Trigger 1, its own channel, full active extension and deployed, applied back through
			// configure.
			settings.func_74768_a("Trigger", 1);
			settings.func_74778_a("Channels", Integer.toString(CHANNEL + i));
			settings.func_74780_a("ActiveExtension", 1.0D);
			settings.func_74757_a("Deployed", true);
			gear.configure(settings);
			// Two heads per row: one on the arm's EAST face (x=4) and one on the child deck's WEST
			// face at x=6, which lands at x=5.
			place(player, world, at, EnumFacing.EAST, coupler);
			place(player, world, BASE.func_177982_a(6, 1, ARMS[i].func_177952_p()), EnumFacing.WEST, coupler);
			for (int x : new int[] {4, 5})
			{
				BlockPos head = BASE.func_177982_a(x, 1, ARMS[i].func_177952_p());
				TileCoupler tile = (TileCoupler) world.func_175625_s(head);
				// Third argument is true in articulated mode. In mixed mode it is true only for
				// the second row (i==1), and in rigid mode it is false for both.
				tile.configure(ChannelList.EMPTY, true, !RIGID || (MIXED && i == 1));
				need(Boolean.TRUE.equals(world.func_180495_p(head).func_177229_b(BlockCoupler.LOCKED)),
					"actual articulated inverted head closes");
			}
			// The arm must still report full progress and a true target after its heads are
			// attached.
			need(gear.progress() == 1.0D && gear.target(), "native construction phase retained");
		}
		// Transmitter stack with damage value 3 set to CHANNEL only, held in slot 0.
		net.minecraft.item.ItemStack transmitter = new net.minecraft.item.ItemStack(ModItems.REDSTONE_TRANSMITTER, 1, 3);
		ItemRedstoneTransmitter.configure(transmitter, ChannelList.of(CHANNEL));
		held(player, transmitter);
		// Moves the actor through its network connection to z-2 relative to BASE, with yaw and
		// pitch zero.
		player.field_71135_a.func_147364_a(BASE.func_177958_n() + 1.5, BASE.func_177956_o() + 3.0, BASE.func_177952_p() - 2.0, 0.0F, 0.0F);
	}

	/**
	 * Failure-only dump of arm and head blocks around the native layout. It tolerates missing
	 * tiles and an unstarted scan, so it can run at any point of stage 2.
	 */
	private static void nativeDiagnostic(WorldServer world)
	{
		for (BlockPos local : ARMS)
		{
			BlockPos at = BASE.func_177971_a(local);
			TileEntity raw = world.func_175625_s(at);
			GearTileEntity gear = raw instanceof GearTileEntity ? (GearTileEntity) raw : null;
			System.out.println("[evmevel][reprolab] multi-native-arm at=" + at
				+ " state=" + world.func_180495_p(at)
				+ " phase=" + (gear == null ? "missing" : gear.progress())
				+ " target=" + (gear != null && gear.target())
				+ " mount=" + (gear == null ? "missing" : gear.mountDirection())
				+ " owner=" + (gear == null ? "missing" : gear.owner())
				+ " direction=" + (gear == null ? "missing" : gear.direction())
				+ " configuredExtension="
				+ (gear == null ? "missing" : gear.configuredActiveExtension())
				+ " payload=" + (gear != null && gear.payload() != null));
			for (int x : new int[] {4, 5})
			{
				BlockPos p = BASE.func_177982_a(x, 1, local.func_177952_p());
				System.out.println("[evmevel][reprolab] multi-native-head at=" + p
					+ " state=" + world.func_180495_p(p)
					+ " tile=" + (world.func_175625_s(p) == null
						? "missing" : world.func_175625_s(p).getClass().getSimpleName()));
			}
		}
		System.out.println("[evmevel][reprolab] multi-native-scan error="
			+ (scan == null ? "not-started" : scan.error)
			+ " result=" + (scan != null && scan.result != null));
	}

	private static void nativeCargo(WorldServer world)
	{
		// Chest cells at x0+1 for both sections. These checks run before assembly to show the scan
		// left world cargo untouched.
		for (int x : new int[] {1, 7})
		{
			TileEntity t = world.func_175625_s(BASE.func_177982_a(x, 2, 4));
			need(t instanceof TileEntityChest, "native cargo survives read-only scan");
			net.minecraft.item.ItemStack stack = ((TileEntityChest) t).func_70301_a(x == 1 ? 7 : 3);
			need(stack.func_77973_b() == (x == 1 ? Items.field_151045_i : Items.field_151166_bC)
				&& stack.func_190916_E() == (x == 1 ? 11 : 7), "native cargo exact before admission");
		}
	}

	/**
	 * Finds chests by custom name among the vehicle's tiles and requires exactly one of each with
	 * its exact stack. Duplicates or losses both fail the count check.
	 */
	private static void cargo(EntityGroundVehicle craft)
	{
		int root = 0, other = 0;
		for (TileEntity t : craft.view.tiles.values())
		{
			if (t instanceof TileEntityChest)
			{
				TileEntityChest chest = (TileEntityChest) t;
				if (chest.func_70005_c_().equals("Z root cargo"))
				{
					need(chest.func_70301_a(7).func_77973_b() == Items.field_151045_i
						&& chest.func_70301_a(7).func_190916_E() == 11, "root cargo exact");
					root++;
				}
				if (chest.func_70005_c_().equals("Z child cargo"))
				{
					need(chest.func_70301_a(3).func_77973_b() == Items.field_151166_bC
						&& chest.func_70301_a(3).func_190916_E() == 7, "child cargo exact");
					other++;
				}
			}
		}
		need(root == 1 && other == 1, "both independent cargo owners once");
	}

	private static void contacts(EntityGroundVehicle craft)
	{
		// Exactly four heads are expected, two per row.
		VehicleArmCouplers.Snapshot snapshot = VehicleArmCouplers.observe(craft);
		need(snapshot.heads.size() == 4, "exactly four actual heads, no extra constraints");
		// Per row, the first head matches by arm address or by native cell x=4, and the second by
		// native cell x=5. A later match replaces an earlier one. Both points go through toWorld
		// with their own carrier and must coincide within a squared distance of 1e-12.
		for (int row = 0; row < 2; row++)
		{
			VehicleArmCouplers.Head first = null;
			VehicleArmCouplers.Head second = null;
			BlockPos a = row == 0 ? armA : armB;
			BlockPos nativeFirst = BASE.func_177982_a(4, 1, ARMS[row].func_177952_p()).func_177973_b(origin);
			BlockPos nativeSecond = BASE.func_177982_a(5, 1, ARMS[row].func_177952_p()).func_177973_b(origin);
			for (VehicleArmCouplers.Head h : snapshot.heads)
			{
				if (a.equals(h.address.arm) || nativeFirst.equals(h.nativeCell))
				{
					first = h;
				}
				if (nativeSecond.equals(h.nativeCell))
				{
					second = h;
				}
			}
			need(first != null && second != null, "stable actual pair " + row);
			Vec3d p = craft.toWorld(new Vec3d(first.x, first.y, first.z), first.carrier);
			Vec3d q = craft.toWorld(new Vec3d(second.x, second.y, second.z), second.carrier);
			need(p.func_72436_e(q) < 1.0E-12D, "both real pair points coincide " + row + " " + p + " / " + q);
		}
		cargo(craft);
	}

	/**
	 * Prints fixture status for both arms, the root height, and every head's local point, normal
	 * and world point.
	 */
	private static void diagnostic(EntityGroundVehicle craft)
	{
		System.out.println("[evmevel][reprolab] multi-pair-state A=" + VehicleArmCouplerFixture.status(craft, armA)
			+ " B=" + VehicleArmCouplerFixture.status(craft, armB) + " rootY=" + craft.field_70163_u);
		VehicleArmCouplers.Snapshot snapshot = VehicleArmCouplers.observe(craft);
		for (VehicleArmCouplers.Head h : snapshot.heads)
		{
			System.out.println("[evmevel][reprolab] multi-pair-head arm=" + h.address.arm
				+ " cell=" + h.address.cell + " carrier=" + h.carrier + " native=" + h.nativeCell
				+ " point=" + h.x + "," + h.y + "," + h.z
				+ " normal=" + h.nx + "," + h.ny + "," + h.nz
				+ " world=" + craft.toWorld(new Vec3d(h.x, h.y, h.z), h.carrier));
		}
	}

	/**
	 * Runs on the client each frame of stages 4 to 6 and returns silently until the player rides a
	 * vehicle with a structure, a view and exactly two moving arms. The render cache check then
	 * runs once for the child cell.
	 */
	private static void visualContacts(Minecraft mc)
	{
		if (!(mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle))
		{
			return;
		}
		EntityGroundVehicle craft = (EntityGroundVehicle) mc.field_71439_g.func_184187_bx();
		if (craft.structure == null || craft.view == null
			|| craft.articulation.armMotion().arms.size() != 2)
		{
			return;
		}
		if (!renderCacheChecked)
		{
			CoupledArmRenderCacheChecks.run(craft, child);
			renderCacheChecked = true;
		}
		// Rendered progress per arm at the current partial tick. If either arm tile is missing the
		// frame is skipped, and the map feeds both contact and orientation checks.
		Map<BlockPos, Double> phases = new LinkedHashMap<BlockPos, Double>();
		for (BlockPos at : new BlockPos[] {armA, armB})
		{
			Object raw = craft.view.tiles.get(at);
			if (!(raw instanceof GearTileEntity))
			{
				return;
			}
			phases.put(at, GearRenderer.renderedProgress((GearTileEntity) raw, mc.func_184121_ak()));
		}
		// While the stone obstruction is in place, client progress may not run ahead of the
		// server's last value of 1.0.
		if (!obstructionRemoved)
		{
			for (BlockPos at : new BlockPos[] {armA, armB})
			{
				need(arm(craft, at).progress() == 1.0D,
					"blocked client arm cannot predict beyond the last server support");
			}
		}
		if (RIGID)
		{
			need(VehicleArmCouplerFixture.rigidOrientationError(craft, phases, mc.func_184121_ak()) < 1.0E-7D,
				"same rendered rigid head/body full orientation");
		}
		// Each rendered pair distance must stay below 1e-12, and visualChecks counts every pair
		// that passes.
		double[] distances = VehicleArmCouplerFixture.renderedContactDistances(craft, phases,
			mc.func_184121_ak());
		need(distances.length == 2, "two actual rendered pairs");
		for (double distance : distances)
		{
			if (distance >= 1.0E-12D)
			{
				need(false, "same rendered arm/payload/body contact distance=" + distance
					+ " partial=" + mc.func_184121_ak() + " phases=" + phases
					+ " support=" + GearRenderer.visualSupportDiagnostic(craft, phases.keySet()));
			}
			visualChecks++;
		}
	}

	/**
	 * Runs on the server thread. It saves the vehicle while the child body is away from neutral,
	 * removes it, rebuilds it from NBT, and requires pose, phases, passive intent and cargo to
	 * come back exactly.
	 */
	private static void reloadRotated(Minecraft mc)
	{
		EntityGroundVehicle original = craft(mc);
		contacts(original);
		RigidTransform savedPose = original.articulation.body(original.articulation.bodyAt(child), 1.0F);
		// Rigid mode requires the child body's translation magnitude to exceed 0.01. Otherwise the
		// body's rotation angle must exceed 0.1.
		need(RIGID ? Math.abs(savedPose.x) + Math.abs(savedPose.y) + Math.abs(savedPose.z) > 0.01D
			: savedPose.angle() > 0.1D,
			"save while proper body pose is nonneutral");
		RigidTransform before = original.articulation.body(original.articulation.bodyAt(child), 1.0F);
		double phaseA = arm(original, armA).progress();
		double phaseB = arm(original, armB).progress();
		// The save is taken before the player dismounts and the entity is removed, so it reflects
		// the riding, moving state.
		NBTTagCompound saved = original.func_189511_e(new NBTTagCompound());
		EntityPlayerMP player = actor(mc);
		player.func_184210_p();
		world(mc).func_72973_f(original);
		EntityGroundVehicle restored = new EntityGroundVehicle(world(mc));
		restored.func_70020_e(saved);
		need(restored.structure != null && restored.view != null,
			"saved general pose installs complete immutable Source");
		need(restored.func_110124_au().equals(id) && restored.field_70165_t == original.field_70165_t
			&& restored.field_70163_u == original.field_70163_u
			&& restored.field_70161_v == original.field_70161_v,
			"saved vehicle identity and fractional root pose exact");
		RigidTransform after = restored.articulation.body(restored.articulation.bodyAt(child), 1.0F);
		// All nine entries of the rotation matrix must match to 1e-10.
		for (int i = 0; i < 9; i++)
		{
			need(Math.abs(before.r[i] - after.r[i]) < 1.0E-10D, "saved proper rotation exact");
		}
		need(Math.abs(before.x - after.x) + Math.abs(before.y - after.y) + Math.abs(before.z - after.z)
			< 1.0E-10D, "saved body translation exact");
		need(arm(restored, armA).progress() == phaseA && arm(restored, armB).progress() == phaseB
			&& arm(restored, armB).couplerPassive() && arm(restored, armB).target(),
			"saved fitted phases and untouched passive target intent exact");
		// Spawning must succeed and the UUID lookup must resolve to the new instance.
		need(world(mc).func_72838_d(restored) && world(mc).func_175733_a(id) == restored,
			"reload publishes one authoritative owner");
		int owners = 0;
		// Counts live entities with this UUID. The removed original must be marked dead, so
		// exactly one remains.
		for (Entity entity : world(mc).field_72996_f)
		{
			if (entity instanceof EntityGroundVehicle && entity.func_110124_au().equals(id) && !entity.field_70128_L)
			{
				owners++;
			}
		}
		need(owners == 1, "reload retains exactly one usable world owner");
		cargo(restored);
		contacts(restored);
		// The player reboards and the structure and state are sent again so the client tracks the
		// restored entity.
		need(restored.board(player), "ordinary player reboards restored controller");
		VehicleNetwork.send(player, restored.structure, restored.func_145782_y(), id,
			new BlockPos(restored), false, false);
		VehicleNetwork.state(restored);
		reloaded = true;
	}

	private static void transmitter(Minecraft mc) throws Exception
	{
		// Client and server both must agree on creative mode, slot 0 and a transmitter set to
		// CHANNEL before the use is simulated.
		need(mc.field_71462_r == null && mc.field_71442_b.func_178889_l() == GameType.CREATIVE
			&& mc.field_71439_g.field_71071_by.field_70461_c == 0
			&& mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.REDSTONE_TRANSMITTER
			&& ItemRedstoneTransmitter.channels(mc.field_71439_g.func_184614_ca())
				.equals(ChannelList.of(CHANNEL)), "client actual transmitter mode/slot/stack");
		mc.func_71401_C().func_152344_a(() -> {
			EntityPlayerMP p = actor(mc);
			need(p.field_71134_c.func_73081_b() == GameType.CREATIVE && p.field_71071_by.field_70461_c == 0
				&& ItemRedstoneTransmitter.channels(p.func_184614_ca()).equals(ChannelList.of(CHANNEL)),
				"server actual transmitter mode/slot/stack");
		}).get();
		mc.field_71439_g.func_70095_a(false);
		// Sends stop sneaking, held slot 0 and a straight-up pitch of -90 before the right-click
		// use. The server then processes the use with this stance.
		mc.field_71439_g.field_71174_a.func_147297_a(new CPacketEntityAction(mc.field_71439_g,
			CPacketEntityAction.Action.STOP_SNEAKING));
		mc.field_71439_g.field_70125_A = -90.0F;
		mc.field_71439_g.field_71174_a.func_147297_a(new CPacketHeldItemChange(0));
		mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.Rotation(
			mc.field_71439_g.field_70177_z, -90.0F, false));
		mc.field_71442_b.func_187101_a(mc.field_71439_g, mc.field_71441_e, EnumHand.MAIN_HAND);
		// The command time is read from the server world clock and not the client one, because
		// later elapsed checks run on the server.
		commandAt = mc.func_71401_C().func_175586_a(() -> world(mc).func_82737_E()).get();
	}

	/**
	 * Called once per client frame, it returns true only after the final screenshot. Each stage
	 * returns false to wait for the next frame, and frames counts frames within the current stage.
	 */
	public static boolean tick(Minecraft mc, File output) throws Exception
	{
		if (done)
		{
			return true;
		}
		mc.field_71474_y.field_82881_y = false;
		mc.func_147108_a(null);
		// Each stage must finish within 1800 frames of its own start.
		need(++frames < 1_800, "bounded actual scene/input progress");
		if (stage == 0)
		{
			mc.func_71401_C().func_152344_a(() -> setup(world(mc), actor(mc))).get();
			stage = 1;
			frames = 0;
			return false;
		}
		if (stage == 1)
		{
			// Waits at least 30 frames and for the client to show creative mode and the
			// transmitter in slot 0 before the scan starts.
			if (frames < 30 || mc.field_71442_b.func_178889_l() != GameType.CREATIVE
				|| mc.field_71439_g.field_71071_by.field_70461_c != 0
				|| mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.REDSTONE_TRANSMITTER)
			{
				return false;
			}
			mc.func_71401_C().func_152344_a(() -> scan = new VehicleScan(world(mc), BASE.func_177971_a(SEAT))).get();
			stage = 2;
			frames = 0;
			return false;
		}
		if (stage == 2)
		{
			// Advances the scan by 256 units per frame on the server until it reports completion.
			if (!mc.func_71401_C().func_175586_a(() -> scan.step(256)).get())
			{
				return false;
			}
			// On any failure, native and vehicle diagnostics are printed, diagnostic errors are
			// suppressed into the original, and the failure is rethrown wrapped.
			mc.func_71401_C().func_152344_a(() -> {
				try
				{
					nativeCargo(world(mc));
					need(scan.result != null, "actual two-pair native scan refused: " + scan.error);
					origin = scan.origin;
					armA = BASE.func_177971_a(ARMS[0]).func_177973_b(origin);
					armB = BASE.func_177971_a(ARMS[1]).func_177973_b(origin);
					child = BASE.func_177982_a(6, 2, 0).func_177973_b(origin);
					// Assembly must remove the native chests from the world, which the cell checks
					// below confirm.
					EntityGroundVehicle craft = VehicleTransfer.assemble(world(mc), scan.result, origin, actor(mc));
					id = craft.func_110124_au();
					for (int x : new int[] {1, 7})
					{
						need(world(mc).func_175623_d(BASE.func_177982_a(x, 2, 4))
							&& world(mc).func_175625_s(BASE.func_177982_a(x, 2, 4)) == null,
							"native cargo retired after durable assembly");
					}
					contacts(craft);
					diagnostic(craft);
					// Hover must be admitted and the actor must board before the structure and
					// state are sent to the client.
					need(craft.setHover(true), "both supported sections admit actual Hover");
					need(craft.board(actor(mc)), "actual pilot boards root seat");
					VehicleNetwork.send(actor(mc), craft.structure, craft.func_145782_y(), id,
						new BlockPos(craft), false, false);
					VehicleNetwork.state(craft);
					initialY = craft.field_70163_u;
					// Maps a one-block +x step in the child's local frame to world space. Its XY
					// components become the reference for roll, so the squared XY length must
					// exceed 0.9, otherwise atan2 below would be ill-conditioned.
					Vec3d basisStart = craft.toWorld(new Vec3d(child).func_72441_c(0.5D, 0.5D, 0.5D), child);
					Vec3d basisEnd = craft.toWorld(new Vec3d(child).func_72441_c(1.5D, 0.5D, 0.5D), child);
					initialBasisX = basisEnd.field_72450_a - basisStart.field_72450_a;
					initialBasisY = basisEnd.field_72448_b - basisStart.field_72448_b;
					need(initialBasisX * initialBasisX + initialBasisY * initialBasisY > 0.9D,
						"initial child basis has observable world XY projection");
				}
				catch (Exception failure)
				{
					try
					{
						nativeDiagnostic(world(mc));
						EntityGroundVehicle live = id == null ? null : craft(mc);
						if (live != null && live.structure != null)
						{
							diagnostic(live);
						}
					}
					catch (Exception diagnosticFailure)
					{
						failure.addSuppressed(diagnosticFailure);
					}
					throw new IllegalStateException(failure);
				}
			}).get();
			stage = 3;
			frames = 0;
			return false;
		}
		// Rendered contact checks run before the stage dispatch on every frame of stages 4 to 6.
		if (stage >= 4 && stage <= 6)
		{
			visualContacts(mc);
		}
		if (stage == 3)
		{
			// Waits 20 frames and for the client to ride this vehicle with its structure received.
			if (frames < 20 || !(mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle)
				|| !id.equals(mc.field_71439_g.func_184187_bx().func_110124_au())
				|| ((EntityGroundVehicle) mc.field_71439_g.func_184187_bx()).structure == null)
			{
				return false;
			}
			mc.func_71401_C().func_152344_a(() -> {
				// Snapshot of peer preparations, so stage 6 can require exactly one more.
				peerPrepareAt = VehicleArmCouplerPeers.preparations;
				// Obstruct arm B's path with a block; it is removed again once the blocked state was observed.
				world(mc).func_180501_a(BASE.func_177982_a(5, 1, 3), Blocks.field_150348_b.func_176223_P(), 2);
			}).get();
			transmitter(mc);
			stage = 4;
			frames = 0;
			return false;
		}
		else if (stage == 4)
		{
			// While obstructed, both arms must hold 1.0 and contacts must stay intact. After 12
			// ticks the stone is confirmed present and then removed. Afterwards, motion counts
			// once arm A has dropped its target and its payload is not materialized below progress
			// 0.9. B's distance from 1.0 must then reach 0.01 before the lift starts.
			boolean moving = mc.func_71401_C().func_175586_a(() -> {
				EntityGroundVehicle craft = craft(mc);
				GearTileEntity a = arm(craft, armA), b = arm(craft, armB);
				long elapsed1 = world(mc).func_82737_E() - commandAt;
				cargo(craft);
				if (!obstructionRemoved)
				{
					need(a.progress() == 1.0D && b.progress() == 1.0D,
						"real obstruction retains both last-valid endpoints");
					contacts(craft);
					blockedChecks++;
					if (elapsed1 >= 12L)
					{
						need(world(mc).func_180495_p(BASE.func_177982_a(5, 1, 3)).func_177230_c()
							== Blocks.field_150348_b, "physical obstruction remains until explicit retry");
						world(mc).func_175698_g(BASE.func_177982_a(5, 1, 3));
						obstructionRemoved = true;
					}
					return false;
				}
				if (!a.target() && a.payload() != null && !a.payload().materialized()
					&& !(a.progress() >= 0.9D))
				{
					contacts(craft);
					need(!VehicleArmCouplerFixture.neutralEnvelope(craft),
						"fractional motion retains its proper-body ownership envelope");
					passiveTravel = Math.max(passiveTravel, Math.abs(b.progress() - 1.0D));
					// Elapsed time still counts from the first command, so the obstruction wait is
					// included in both the 200 and 160 tick limits.
					need(elapsed1 < 200L, "parallel passive-stroke admission: "
						+ VehicleArmCouplerFixture.status(craft, armA));
					if (passiveTravel < 0.01D)
					{
						return false;
					}
					liftAt = world(mc).func_82737_E();
					return true;
				}
				if (elapsed1 >= 160L)
				{
					diagnostic(craft);
					need(false, "actual A command/capture must admit two-pair motion");
				}
				return false;
			}).get();
			if (!moving)
			{
				return false;
			}
			// Holds the jump key binding down until stage 5 releases it.
			KeyBinding.func_74510_a(mc.field_71474_y.field_74314_A.func_151463_i(), true);
			stage = 5;
			frames = 0;
			return false;
		}
		else if (stage == 5)
		{
			long elapsed = mc.func_71401_C().func_175586_a(() -> {
				EntityGroundVehicle craft = craft(mc);
				contacts(craft);
				Vec3d p = craft.toWorld(new Vec3d(child).func_72441_c(0.5D, 0.5D, 0.5D), child);
				Vec3d q = craft.toWorld(new Vec3d(child).func_72441_c(1.5D, 0.5D, 0.5D), child);
				double bx = q.field_72450_a - p.field_72450_a, by = q.field_72448_b - p.field_72448_b;
				// Signed angle in the XY plane from the initial basis to the current one, as
				// atan2(cross, dot). For example, initial (1,0) and current (0.996, 0.087) give
				// atan2(0.087, 0.996), about 0.087 rad (5 degrees).
				double roll = Math.atan2(initialBasisX * by - initialBasisY * bx,
					initialBasisX * bx + initialBasisY * by);
				long now = world(mc).func_82737_E();
				if (now != rollTick)
				{
					rotatingNow = rollTick >= 0L && Math.abs(roll - previousRoll) > 0.00001D;
					previousRoll = roll;
					rollTick = now;
				}
				largestRoll = Math.max(largestRoll, Math.abs(roll));
				return now - liftAt;
			}).get();
			// From 4 ticks after the lift starts, rigid mode changes the command at once after a
			// reload. Articulated mode waits until the child is rotating and has rolled more than
			// 0.5 degrees. changedDuringLift ensures only one second command is sent.
			if (elapsed >= 4L && !changedDuringLift && (RIGID
				|| rotatingNow && largestRoll > Math.toRadians(0.5D)))
			{
				if (RIGID && !reloaded)
				{
					mc.func_71401_C().func_152344_a(() -> reloadRotated(mc)).get();
				}
				transmitter(mc);
				changedDuringLift = true;
			}
			// The jump key stays held for at least 8 ticks of lift, and the command change must
			// have happened by then.
			if (elapsed < 8L)
			{
				return false;
			}
			need(changedDuringLift, "real root lift permits command reversal in moving payload, observed="
				+ largestRoll);
			KeyBinding.func_74510_a(mc.field_71474_y.field_74314_A.func_151463_i(), false);
			// Articulated runs reach the reload here after the command change, and rigid runs
			// already reloaded during the lift.
			if (!reloaded)
			{
				mc.func_71401_C().func_152344_a(() -> reloadRotated(mc)).get();
			}
			stage = 6;
			frames = 0;
			lastObserved = -1L;
			return false;
		}
		else if (stage == 6)
		{
			// Evaluated once per server tick. Arm B must keep its target and CHANNEL+1 throughout.
			// Completion waits until 60 ticks after the changed command or until both arms leave
			// 1.0. The root must have risen by 0.1, roll must stay below 1e-5 in rigid mode or
			// exceed 2 degrees otherwise, and the neutral envelope must clear within 350 ticks.
			boolean settled = mc.func_71401_C().func_175586_a(() -> {
				long now = world(mc).func_82737_E();
				if (now == lastObserved)
				{
					return false;
				}
				lastObserved = now;
				EntityGroundVehicle craft = craft(mc);
				contacts(craft);
				GearTileEntity a = arm(craft, armA), b = arm(craft, armB);
				passiveTravel = Math.max(passiveTravel, Math.abs(b.progress() - 1.0D));
				need(b.target() && b.getRedstoneChannels().equals(ChannelList.of(CHANNEL + 1)),
					"untouched passive arm target/channel intent preserved");
				if (now - commandAt < 60L && (a.progress() != 1.0D || b.progress() != 1.0D))
				{
					return false;
				}
				diagnostic(craft);
				need(a.target() && a.progress() == 1.0D && b.progress() == 1.0D,
					"changed real command reverses complete pair");
				need(craft.field_70163_u > initialY + 0.1D, "real held SPACE flight input raises root");
				need(RIGID ? largestRoll < 0.00001D
					: largestRoll > Math.toRadians(2.0D),
					"actual gravity/root movement respects rigid or articulated frame, observed="
					+ largestRoll);
				need(passiveTravel > 0.01D, "untouched arm actually telescopes to preserve both contacts");
				if (!VehicleArmCouplerFixture.neutralEnvelope(craft))
				{
					need(now - commandAt < 350L, "settled native endpoints retire the ownership envelope");
					return false;
				}
				// Exactly one peer preparation since stage 3 means discovery happened at capture
				// and not on each motion step.
				need(VehicleArmCouplerPeers.preparations - peerPrepareAt == 1L,
					"peer metadata discovery occurs once at capture, never per moving step");
				need(reloaded && blockedChecks > 0 && visualChecks > 0,
					"obstruction/retry, saved rotated Source reload and actual rendered contacts exercised");
				return true;
			}).get();
			if (!settled)
			{
				return false;
			}
			// The screenshot is written to the output folder only after every settle check passes,
			// then done makes later calls return immediately.
			ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
				mc.func_147110_a()), "png", new File(output, "shot_multi_pair_z_line.png"));
			done = true;
			System.out.println("[evmevel][reprolab] carried-arm-coupler-multi-live PASS checks=" + checks
				+ " mode=" + (RIGID ? (MIXED ? "mixed" : "rigid") : "articulated")
				+ " actual placed two-EAST-arm Z-line supports/cargo intact real A-only command passive stroke/root SPACE lift/gravity Z-roll/change-command-during-lift roll=" + largestRoll + " passive=" + passiveTravel + " blockedChecks=" + blockedChecks
				+ " visualContacts=" + visualChecks
				+ " rotatedReload=" + reloaded);
			return true;
		}
		return false;
	}

	/**
	 * Static-only harness, never instantiated.
	 */
	private VehicleArmCouplerMultiLiveChecks()
	{
	}
}
