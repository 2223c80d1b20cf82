/*
 * Drives one live client-and-server check, a single stage per call to tick. It recaptures a parked
 * native arm through the real controller preview and checks that the arm's phase, target and cargo
 * survive. It then checks that CURRENT rotation plans are reused, reverses the arm with a
 * transmitter to prove the old plan is refused without changing the structure, waits for a
 * grid-aligned endpoint, and parks again through the preview. Static fields carry state from frame
 * to frame. Server-side steps run on the integrated server thread and are awaited with get(), so
 * the client thread blocks until they finish.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVehicleController;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.items.ItemRedstoneTransmitter;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleSelection;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTransfer;
import com.evmevel.vehicle.VehicleWorld;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Live checks: recapture a Safe Parked native arm, verify CURRENT plan reuse and invalidation, then park it again. */
final class VehicleSafeParkArmCurrentLiveChecks {

	/**
	 * stage selects which step tick runs. frames counts calls since the last stage change and is
	 * reset to 0 on every advance. checks counts every need call for the PASS line.
	 */
	private static int stage, frames, checks;
	/**
	 * controller is the native controller block found in stage 0. localArm is the arm's position
	 * inside the recaptured vehicle's own view, found in stage 3.
	 */
	private static BlockPos controller, localArm;
	/**
	 * Both arm() and the plan checks read this entity, so they only work from stage 3 onward.
	 */
	private static EntityGroundVehicle fresh;
	/**
	 * Plan built right after recapture; prepareParking requires a later plan to hold a different
	 * structure object.
	 */
	private static VehicleRotation.Plan first;
	/**
	 * Written by aim and read by the stage 1 and stage 7 distance waits and by rotation.
	 */
	private static Vec3d feet;
	private static float yaw;
	private static UUID id;
	/**
	 * Phase and target of the held native arm, recorded in stage 0 and required to match exactly
	 * after recapture.
	 */
	private static double nativePhase;
	private static boolean nativeTarget, parkTarget;
	/**
	 * parkPhase and parkTarget, declared on the line above, are recorded in prepareParking and
	 * compared against the native arm after ordinary parking.
	 */
	private static double parkPhase;

	/**
	 * Increments checks before testing, so passing assertions are counted too; a failure reports
	 * the stage and frame count.
	 */
	private static void need(boolean value, String message) {
		checks++;
		if (!value)	throw new IllegalStateException("Safe Park CURRENT: " + message + " stage=" + stage + " frames=" + frames);
	}

	private static WorldServer world(Minecraft mc)	{ return mc.func_71401_C().func_71218_a(0); }
	/**
	 * Takes the first player in the server's list, which is the single integrated-server player.
	 */
	private static EntityPlayerMP actor(Minecraft mc) {
		return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
	}
	private static GearTileEntity arm()	{ return (GearTileEntity) fresh.view.func_175625_s(localArm); }

	/**
	 * Box from x,z base-32 to base+33 and y base-5 to base+31. For example, base (0,64,0) gives y
	 * 59 to 95, which covers the inclusive block scan to +32/+30 in whole cells.
	 */
	private static AxisAlignedBB region(BlockPos base) {
		return new AxisAlignedBB(base.func_177958_n() - 32, base.func_177956_o() - 5, base.func_177952_p() - 32,
				base.func_177958_n() + 33, base.func_177956_o() + 31, base.func_177952_p() + 33);
	}

	/**
	 * getDeclaredField looks only at the runtime class, so inherited fields are not found and
	 * NoSuchFieldException is thrown.
	 */
	private static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
	/**
	 * Reads data.header from the open screen, so it only works while a preview screen is shown.
	 */
	private static VehicleNetwork.Packet header(Minecraft mc) throws Exception {
		return (VehicleNetwork.Packet) field(field(mc.field_71462_r, "data"), "header");
	}
	/**
	 * True only if a button with this id exists and is both visible and enabled; an absent id
	 * gives false.
	 */
	private static boolean ready(Minecraft mc, int id) {
		List<GuiButton> buttons = ReflectionHelper.getPrivateValue(GuiScreen.class, mc.field_71462_r,
				"buttonList", "field_146292_n");
		for (GuiButton b : buttons)
			if (b.field_146127_k == id)	return b.field_146125_m && b.field_146124_l;
		return false;
	}

	/**
	 * Sets up the server player: creative mode, slot 0 holding either a configured transmitter
	 * (meta 3) or a configurizer, not sneaking, and flying. It then sends the slot change,
	 * container and abilities to the client.
	 */
	private static void held(Minecraft mc, boolean arm) {
		EntityPlayerMP p = actor(mc);
		p.func_71033_a(GameType.CREATIVE);
		p.field_71071_by.field_70461_c = 0;
		ItemStack stack = new ItemStack(arm ? ModItems.REDSTONE_TRANSMITTER : ModItems.CONFIGURIZER, 1,
				arm ? 3 : 0);
		if (arm)	ItemRedstoneTransmitter.configure(stack, ChannelList.of(6154077));
		p.field_71071_by.func_70299_a(0, stack);
		p.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
		p.field_71069_bz.func_75142_b();
		p.func_70095_a(false);
		p.field_71075_bZ.field_75101_c = true;
		p.field_71075_bZ.field_75100_b = true;
		p.func_71016_p();
	}
	/**
	 * Client-side mirror of held, used to wait until the server's changes have been synced.
	 */
	private static boolean heldClient(Minecraft mc, boolean arm) {
		return mc.field_71442_b.func_178889_l() == GameType.CREATIVE
				&& mc.field_71439_g.field_71071_by.field_70461_c == 0 && !mc.field_71439_g.func_70093_af()
				&& mc.field_71439_g.func_184614_ca().func_77973_b() == (arm ? ModItems.REDSTONE_TRANSMITTER
				: ModItems.CONFIGURIZER);
	}

	/** Places the server player three blocks in front of the target, facing it at eye level. */
	private static void aim(Minecraft mc, Vec3d target) {
		// With yaw 0 the player faces +Z, so standing 3 blocks toward -Z from the target looks
		// straight at it. The feet position is the eye position minus the eye height.
		Vec3d eye = target.func_72441_c(0.0, 0.0, -3.0);
		feet = eye.func_72441_c(0.0, -actor(mc).func_70047_e(), 0.0);
		yaw = 0.0F;
		actor(mc).field_71135_a.func_147364_a(feet.field_72450_a, feet.field_72448_b, feet.field_72449_c, yaw, 0.0F);
	}
	/**
	 * Sends yaw and pitch 0 with the current position so the server uses the same look direction
	 * as the client ray trace.
	 */
	private static void rotation(Minecraft mc) {
		mc.field_71439_g.field_70177_z = yaw;
		mc.field_71439_g.field_70125_A = 0.0F;
		mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.PositionRotation(mc.field_71439_g.field_70165_t,
				mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v, yaw, 0.0F, false));
	}
	/**
	 * Looks straight up and sends that rotation, then performs a main-hand item use rather than a
	 * block click.
	 */
	private static void use(Minecraft mc) {
		mc.field_71439_g.field_70125_A = -90.0F;
		mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.Rotation(yaw, -90.0F, false));
		mc.field_71442_b.func_187101_a(mc.field_71439_g, mc.field_71441_e, EnumHand.MAIN_HAND);
	}

	/**
	 * Counts inventory owners in two passes: placed chests in the vehicle view, then chest
	 * snapshots inside unmaterialized arm payloads. Both counts must end at exactly 1. For
	 * example, a placed arm chest plus a snapshot of it gives payload 2 and fails.
	 */
	private static void cargo(VehicleWorld view) {
		int base = 0, payload = 0;
		for (TileEntity candidate : view.tiles.values()) {
			if (candidate instanceof TileEntityChest) {
				TileEntityChest chest = (TileEntityChest) candidate;
				if (chest.func_70005_c_().equals("Safe Park cargo")) {
					need(chest.func_70301_a(7).func_77973_b() == Items.field_151045_i
							&& chest.func_70301_a(7).func_190916_E() == 11, "recaptured base cargo exact");
					base++;
				}
				if (chest.func_70005_c_().equals("Safe Park arm cargo")) {
					need(chest.func_70301_a(3).func_77973_b() == Items.field_151166_bC
							&& chest.func_70301_a(3).func_190916_E() == 7, "recaptured arm cargo exact");
					payload++;
				}
			}
		}
		for (TileEntity candidate : view.tiles.values())
			if (candidate instanceof GearTileEntity) {
				ArmPayload saved = ((GearTileEntity) candidate).payload();
				if (saved == null || saved.materialized())	continue;
				for (VehicleStructure.Cell cell : saved.blocks.cells)
					if (cell.hasTileData()) {
						NBTTagCompound data = cell.tileData();
						if (!data.func_74779_i("CustomName").equals("Safe Park arm cargo"))	continue;
						// Tag type 10 selects a list of compound entries.
						NBTTagList items = data.func_150295_c("Items", 10);
						need(items.func_74745_c() == 1 && items.func_150305_b(0).func_74771_c("Slot") == 3
								&& items.func_150305_b(0).func_74779_i("id").equals("minecraft:emerald")
								&& items.func_150305_b(0).func_74771_c("Count") == 7,
								"active captured chest snapshot owns exact cargo");
						payload++;
					}
			}
		need(base == 1 && payload == 1, "exactly two active inventory owners; materialized templates excluded");
	}

	/**
	 * Scans the world box from -32,-5,-32 to 32,30,32 inclusive. An arm counts only at the
	 * position equal to its own owner(), so each arm is counted once.
	 */
	private static void nativeCargo(Minecraft mc, BlockPos base) {
		int plain = 0, payload = 0, arms = 0;
		for (BlockPos pos : BlockPos.func_177980_a(base.func_177982_a(-32, -5, -32), base.func_177982_a(32, 30, 32))) {
			TileEntity entity = world(mc).func_175625_s(pos);
			if (entity instanceof TileEntityChest) {
				TileEntityChest chest = (TileEntityChest) entity;
				if (chest.func_70005_c_().equals("Safe Park cargo")) {
					need(chest.func_70301_a(7).func_77973_b() == Items.field_151045_i
							&& chest.func_70301_a(7).func_190916_E() == 11, "ordinary parked base cargo exact");
					plain++;
				}
				if (chest.func_70005_c_().equals("Safe Park arm cargo")) {
					need(chest.func_70301_a(3).func_77973_b() == Items.field_151166_bC
							&& chest.func_70301_a(3).func_190916_E() == 7, "ordinary parked arm cargo exact");
					payload++;
				}
			}
			if (entity instanceof GearTileEntity && pos.equals(((GearTileEntity) entity).owner())) {
				GearTileEntity a = (GearTileEntity) entity;
				need(a.progress() == parkPhase && a.target() == parkTarget && a.payload() != null
						&& a.payload().materialized() && a.payload().gridMapping(a, a.progress()) != null,
						"ordinary parking restores exact current grid phase and intent");
				arms++;
			}
		}
		need(plain == 1 && payload == 1 && arms == 1, "one native owner after ordinary parking");
		// Any diamond or emerald lying loose in the region means cargo was duplicated.
		for (EntityItem item : world(mc).func_72872_a(EntityItem.class, region(base)))
			need(item.func_92059_d().func_77973_b() != Items.field_151045_i
					&& item.func_92059_d().func_77973_b() != Items.field_151166_bC,
					"ordinary parking has no loose duplicated cargo");
	}

	/**
	 * Plans twice after a full stroke. The first call must rebuild (new structure, not
	 * identity-equal to first) and the second must reuse it. It then records the arm state,
	 * switches to the configurizer and aims at the controller's current world position.
	 */
	private static void prepareParking(Minecraft mc) {
		VehicleRotation.Plan next = VehicleRotation.plan(fresh);
		VehicleRotation.Plan again = VehicleRotation.plan(fresh);
		need(next.structure != first.structure && next.structure == again.structure
				&& next.seatPositions.equals(again.seatPositions),
				"completed real stroke rebuilds then reuses exact CURRENT recipe");
		cargo(fresh.view);
		parkPhase = arm().progress();
		parkTarget = arm().target();
		held(mc, false);
		aim(mc, fresh.toWorld(new Vec3d(fresh.structure.controller().pos).func_72441_c(0.5, 0.5, 0.5)));
	}

	/**
	 * Returns true only once stage 9 passes. Each call advances at most one stage, and any stage
	 * taking 1200 frames fails.
	 */
	static boolean tick(Minecraft mc, File output, BlockPos base, BlockPos nativeArm) throws Exception {
		need(++frames < 1200, "bounded actual GUI/transfer progress mode="
				+ mc.field_71442_b.func_178889_l() + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
				+ " held=" + mc.field_71439_g.func_184614_ca());

		// Closes any screen, then on the server thread requires exactly one native controller and
		// a parking-held arm at nativeArm.
		if (stage == 0) {
			mc.func_147108_a(null);
			mc.func_71401_C().func_152344_a(() -> {
				for (BlockPos pos : BlockPos.func_177980_a(base.func_177982_a(-32, -5, -32),
						base.func_177982_a(32, 30, 32)))
					if (world(mc).func_180495_p(pos).func_177230_c() instanceof BlockVehicleController) {
						need(controller == null, "one native controller");
						// Stores an immutable copy of the scanned position.
						controller = pos.func_185334_h();
					}
				need(controller != null, "real native controller remains after Safe Park");
				TileEntity selected = world(mc).func_175625_s(nativeArm);
				need(selected instanceof GearTileEntity && ((GearTileEntity) selected).parkingHeld(),
						"real held native arm before recapture");
				nativePhase = ((GearTileEntity) selected).progress();
				nativeTarget = ((GearTileEntity) selected).target();
				held(mc, false);
				aim(mc, new Vec3d(controller).func_72441_c(0.5, 0.5, 0.5));
			}).get();
			stage = 1;
			frames = 0;
			return false;
		}

		if (stage == 1) {
			// Waits at least 10 frames, for the held item to sync, and until the client is within
			// 0.2 blocks of the aimed feet (squared distance 0.04).
			if (frames < 10 || !heldClient(mc, false)
					|| mc.field_71439_g.func_70092_e(feet.field_72450_a, feet.field_72448_b, feet.field_72449_c) > .04)
				return false;
			rotation(mc);
			// Ray traces 8 blocks and clicks only when the hit block is the controller itself.
			RayTraceResult hit = mc.field_71439_g.func_174822_a(8.0, 1.0F);
			if (hit == null || hit.field_72313_a != RayTraceResult.Type.BLOCK || !hit.func_178782_a().equals(controller))
				return false;
			mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, hit.func_178782_a(), hit.field_178784_b,
					hit.field_72307_f, EnumHand.MAIN_HAND);
			stage = 2;
			frames = 0;
			return false;
		}

		if (stage == 2) {
			if (mc.field_71462_r == null)	return false;
			need(mc.field_71462_r.getClass().getName().endsWith("VehicleClient$Preview"),
					"real native controller preview");
			VehicleNetwork.Packet h = header(mc);
			// Entity -1 marks a preview for a native, not-yet-assembled controller.
			need(h.entity == -1 && h.forward == 1, "native assembly preview token");
			if (!ready(mc, 12)) {
				// At frame 80 the button states are dumped once, and a refusal message fails the
				// check at once instead of waiting out the frame limit.
				if (frames == 80) {
					List<GuiButton> buttons = ReflectionHelper.getPrivateValue(GuiScreen.class, mc.field_71462_r,
							"buttonList", "field_146292_n");
					StringBuilder state = new StringBuilder();
					for (GuiButton button : buttons)
						state.append(button.field_146127_k).append(":").append(button.field_146126_j).append("/")
								.append(button.field_146124_l).append("/").append(button.field_146125_m).append(";");
					System.out.println("[evmevel][reprolab] safe-park-current-native-preview status="
							+ h.text + " sequence=" + h.sequence + " structure="
							+ (field(field(mc.field_71462_r, "data"), "structure") != null) + " buttons=" + state);
					if (h.text.startsWith("Cannot preserve all block data")) {
						need(false, "actual native recapture refused before mutation: " + h.text);
					}
				}
				return false;
			}
			VehicleTaxiRuntimeChecks.screenshot(mc, output, "shot_vehicle_safe_park_arm_recapture.png");
			// Button 12 assembles the preview.
			VehicleTaxiRuntimeChecks.button(mc, 12);
			stage = 3;
			frames = 0;
			return false;
		}

		if (stage == 3) {
			// Returns false while a transfer is pending, no vehicle exists yet, or the vehicle is
			// still mid-transfer, so this stage retries on later frames.
			boolean captured = mc.func_71401_C().func_175586_a(() -> {
				List<EntityGroundVehicle> list = world(mc).func_72872_a(
						EntityGroundVehicle.class, region(base));
				if (VehicleTransfer.pending(world(mc)) || list.isEmpty())	return false;
				need(list.size() == 1, "one actual recaptured moving owner");
				fresh = list.get(0);
				if (fresh.transferInProgress)	return false;
				need(!fresh.ownershipBlocked && fresh.hover, "actual Hover recapture completes blocked="
						+ fresh.ownershipBlocked + " hover=" + fresh.hover);
				id = fresh.func_110124_au();
				for (VehicleStructure.Cell cell : fresh.structure.cells)
					if (fresh.view.func_175625_s(cell.pos) instanceof GearTileEntity) {
						// Requiring localArm still null rejects a second arm cell.
						need(localArm == null, "one recaptured arm");
						localArm = cell.pos;
					}
				need(localArm != null && arm().parkingHeld() && arm().progress() == nativePhase
						&& arm().target() == nativeTarget, "exact held native phase and target survive actual recapture");
				cargo(fresh.view);
				// Two consecutive plans must share one structure object and equal seat maps.
				first = VehicleRotation.plan(fresh);
				VehicleRotation.Plan second = VehicleRotation.plan(fresh);
				need(first.structure == second.structure && first.seatPositions.equals(second.seatPositions),
						"two installed CURRENT plans reuse structure and exact seat-map values");
				// Gives the server player the transmitter that stage 4 uses.
				held(mc, true);
				return true;
			}).get();
			if (!captured)	return false;
			stage = 4;
			frames = 0;
			return false;
		}

		if (stage == 4) {
			if (!heldClient(mc, true))	return false;
			use(mc);
			stage = 5;
			frames = 0;
			return false;
		}

		if (stage == 5) {
			boolean invalidated = mc.func_71401_C().func_175586_a(() -> {
				GearTileEntity a = arm();
				// Waits until the arm has left parking hold and is strictly mid-stroke (0 <
				// progress < 1), with an unmaterialized payload and no grid mapping.
				if (a.parkingHeld() || a.progress() <= 0.0 || a.progress() >= 1.0 || a.payload() == null
						|| a.payload().materialized() || a.payload().gridMapping(a, a.progress()) != null)
					return false;
				need(!a.target(), "real reversed control requests retraction");
				// The structure's NBT is captured before planning and must be equal afterwards,
				// showing the refusal left the source unchanged.
				fresh.signals.persist();
				NBTTagCompound before = fresh.structure.write();
				boolean refused = false;
				try {
					// Only IllegalArgumentException counts as a refusal; any other exception
					// propagates and fails the run.
					VehicleRotation.plan(fresh);
				} catch (IllegalArgumentException expected) {
					refused = true;
				}
				need(refused && fresh.structure.write().equals(before),
						"actual control/motion invalidates old CURRENT recipe without source mutation");
				return true;
			}).get();
			if (!invalidated)	return false;
			stage = 6;
			frames = 0;
			return false;
		}

		if (stage == 6) {
			// 0: still moving, 1: grid endpoint ready to park, 2: non-grid endpoint that must be driven back
			int endpoint = mc.func_71401_C().func_175586_a(() -> {
				// Code 0 keeps waiting until progress reaches exactly 0.0 and a payload exists.
				if (arm().progress() != 0.0 || arm().payload() == null)	return 0;
				if (arm().payload().gridMapping(arm(), arm().progress()) == null) {
					fresh.signals.persist();
					NBTTagCompound before = fresh.structure.write();
					boolean refused = false;
					try {
						VehicleRotation.plan(fresh);
					} catch (IllegalArgumentException expected) {
						refused = true;
					}
					need(refused && fresh.structure.write().equals(before),
							"completed non-grid endpoint remains refused without source mutation");
					return 2;
				}
				prepareParking(mc);
				return 1;
			}).get();
			if (endpoint == 0)	return false;
			// A non-grid endpoint goes to stages 12–13, which drive the arm back; a grid endpoint
			// goes straight to parking.
			stage = endpoint == 2 ? 12 : 7;
			frames = 0;
			return false;
		}

		if (stage == 12) {
			// A second transmitter use reverses the arm again; stage 13 then waits for progress
			// 1.0.
			if (!heldClient(mc, true))	return false;
			use(mc);
			stage = 13;
			frames = 0;
			return false;
		}

		if (stage == 13) {
			boolean legal = mc.func_71401_C().func_175586_a(() -> {
				if (arm().progress() != 1.0 || arm().payload() == null)	return false;
				need(arm().payload().gridMapping(arm(), arm().progress()) != null,
						"actual returned endpoint is grid-aligned");
				prepareParking(mc);
				return true;
			}).get();
			if (!legal)	return false;
			stage = 7;
			frames = 0;
			return false;
		}

		if (stage == 7) {
			// Same settle wait as stage 1, now aimed at the moving vehicle's controller.
			if (frames < 10 || !heldClient(mc, false)
					|| mc.field_71439_g.func_70092_e(feet.field_72450_a, feet.field_72448_b, feet.field_72449_c) > .04)
				return false;
			rotation(mc);
			// The pointed target must be the client entity with fresh's id and must resolve to the
			// controller action.
			VehicleInteraction.Target hit = VehicleInteraction.pointed(mc.field_71439_g);
			if (hit == null || hit.craft != mc.field_71441_e.func_73045_a(fresh.func_145782_y())
					|| hit.hit.action != VehicleSelection.Action.CONTROLLER)
				return false;
			// The controller now belongs to an entity, so it is reached by an item use instead of
			// a block click.
			mc.field_71442_b.func_187101_a(mc.field_71439_g, mc.field_71441_e, EnumHand.MAIN_HAND);
			stage = 8;
			frames = 0;
			return false;
		}

		if (stage == 8) {
			if (mc.field_71462_r == null)	return false;
			VehicleNetwork.Packet h = header(mc);
			// The preview must name the recaptured vehicle's entity id.
			need(h.entity == fresh.func_145782_y() && h.forward == 1, "actual current moving controller preview");
			if (!ready(mc, 10))	return false;
			VehicleTaxiRuntimeChecks.screenshot(mc, output, "shot_vehicle_safe_park_arm_ordinary.png");
			// Button 10 requests ordinary parking.
			VehicleTaxiRuntimeChecks.button(mc, 10);
			stage = 9;
			frames = 0;
			return false;
		}

		if (stage == 9) {
			boolean parked = mc.func_71401_C().func_175586_a(() -> {
				// Waits until the vehicle entity is dead and no transfer is pending, then requires
				// that no entity with its UUID remains.
				if (!fresh.field_70128_L || VehicleTransfer.pending(world(mc)))	return false;
				need(world(mc).func_175733_a(id) == null, "ordinary parking retires recaptured moving owner");
				nativeCargo(mc, base);
				return true;
			}).get();
			if (!parked)	return false;
			System.out.println("[evmevel][reprolab] vehicle-safe-park-arm-current PASS checks="
					+ checks + " actual Configurizer/native Hover recapture CURRENT structure+seatmap reuse real"
					+ " reversed-control refusal rebuilt endpoint ordinary Park packet async native cargo/no-duplicates");
			return true;
		}
		// Any other stage value just returns false.
		return false;
	}

	/**
	 * Static-only holder; never instantiated.
	 */
	private VehicleSafeParkArmCurrentLiveChecks() {}
}
