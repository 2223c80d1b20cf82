/*
 * Drives an in-game check of the navigation data module, one step per client tick, through a stage
 * machine held in static fields. Setup and verification run on the integrated server thread
 * through server(), which blocks until each task finishes. The module-bay clicks are issued from
 * the client, so they follow the real interaction path. The flow makes a module in a powered
 * press, inserts it by hand, and checks its recorded coverage, persistence, rotation and payload
 * size. It then removes and reinserts the module and reshapes the table assembly to test role
 * changes and a single ejection. Every assertion goes through need(), which counts it and aborts
 * with the current stage and tick.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.items.ModItems;
import com.evmevel.navigation.NavigationAssemblies;
import com.evmevel.navigation.NavigationModuleData;
import com.evmevel.navigation.NavigationModuleSlot;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.navigation.NavigationService;
import com.evmevel.navigation.NavigationSources;
import com.evmevel.programmer.CatalogChipData;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityNavigationTable;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/**
 * Has no instances; stage starts at 0 from the field default, so the first call to tick runs
 * setup.
 */
final class NavigationModuleLiveChecks
{
	/**
	 * Fixed test site; stage 0 clears blocks around it before placing tables, and later stages
	 * find tables by offsets from it.
	 */
	private static final BlockPos ROOT = new BlockPos(182, 110, 182);
	/**
	 * Scanner dish site, offset five blocks from ROOT; stage 2 measures recorded coverage from its
	 * x and z.
	 */
	private static final BlockPos SOURCE = ROOT.func_177985_f(5);
	/**
	 * Press site, offset eight blocks from ROOT; stage 0 clears its own box around it before
	 * forming the press.
	 */
	private static final BlockPos PRESS = ROOT.func_177964_d(8);
	/**
	 * Current step, in order: 0 setup, 9 wait for the press, 1 insert, 2 verify, 3 screenshot, 4
	 * remove, 5 verify, 6 reinsert, 7 topology checks, 8 done.
	 */
	private static int stage;
	/**
	 * Calls spent in the current stage; reset to 0 on each transition, so the wait thresholds and
	 * the 700 limit apply per stage.
	 */
	private static int ticks;
	/**
	 * Number of need calls made, reported in the final pass line.
	 */
	private static int checks;
	/**
	 * Position of whichever table got the module bay in stage 0; the client clicks and the later
	 * server checks both address it.
	 */
	private static BlockPos bay;
	/**
	 * Foot position chosen by aim; the click stages wait until the client player stands close to
	 * it.
	 */
	private static Vec3d feet;
	private static boolean sent;
	/**
	 * Copy of the module taken in stage 2 after the first scan; later stages compare stacks
	 * against it to show the data is unchanged.
	 */
	private static ItemStack recorded;

	/**
	 * Counts every assertion, passing or not, before testing it; the message carries stage and
	 * tick so a failure points at the step that broke.
	 */
	private static void need(boolean ok, String why)
	{
		checks++;
		if (!ok)
		{
			throw new IllegalStateException("Navigation module stage="
					+ stage + " tick=" + ticks + ": " + why);
		}
	}

	/**
	 * Casts whatever tile sits at the position; a missing tile comes back as null, which the
	 * client click stage checks before use.
	 */
	private static TileEntityNavigationTable table(World w, BlockPos at)
	{
		return (TileEntityNavigationTable) w.func_175625_s(at);
	}

	/**
	 * Takes the first player in the integrated server's list, so the check runs against a
	 * single-player session.
	 */
	private static EntityPlayerMP player(Minecraft mc)
	{
		return (EntityPlayerMP) mc.func_71401_C().func_184103_al()
				.func_181057_v().get(0);
	}

	/**
	 * Runs task on the server thread and waits on the returned future, so the server-side changes
	 * are done before tick continues; an exception thrown by need inside the task surfaces from
	 * get and ends the run.
	 */
	private static void server(Minecraft mc, Runnable task) throws Exception
	{
		mc.func_71401_C()
				.func_175586_a(
						() ->
						{
							task.run();
							return null;
						}).get();
	}

	/**
	 * Places the player so the bay surface is straight ahead: the eye sits 2.5 blocks out along
	 * the surface normal and 0.3 higher, looking back at the surface centre. For a normal of (0,
	 * 0, 1) the direction is (0, -0.3, -2.5), giving a yaw of about ±180 and a pitch of about 6.8
	 * degrees downward.
	 */
	private static void aim(EntityPlayerMP p, TileEntityNavigationTable t)
	{
		MachineMountSurface m = NavigationModuleSlot.surface(t);
		Vec3d eye = m.center.func_178787_e(m.normal.func_186678_a(2.5))
				.func_72441_c(0.0, 0.3, 0.0);
		Vec3d d = m.center.func_178788_d(eye);
		// Feet are stored for the click stages, which compare the client position against them.
		feet = eye.func_72441_c(0.0, -p.func_70047_e(), 0.0);
		p.field_71135_a.func_147364_a(feet.field_72450_a, feet.field_72448_b,
				feet.field_72449_c, (float) Math.toDegrees(Math.atan2(
						-d.field_72450_a, d.field_72449_c)),
				(float) -Math.toDegrees(Math.atan2(d.field_72448_b,
						Math.hypot(d.field_72450_a, d.field_72449_c))));
		// Velocity is cleared so the player does not drift from feet before a click stage checks
		// the distance.
		p.field_70179_y = 0.0;
		p.field_70181_x = 0.0;
		p.field_70159_w = 0.0;
	}

	/**
	 * Sets Survival, hotbar slot 0 and flight on the server, then pushes the abilities, the held
	 * slot and the container contents to the client, so its view matches what the click stages
	 * wait for.
	 */
	private static void mode(EntityPlayerMP p)
	{
		p.func_71033_a(GameType.SURVIVAL);
		p.field_71071_by.field_70461_c = 0;
		p.field_71075_bZ.field_75101_c = true;
		p.field_71075_bZ.field_75100_b = true;
		p.func_71016_p();
		p.field_71135_a.func_147359_a(
				new SPacketHeldItemChange(0));
		p.field_71069_bz.func_75142_b();
	}

	/**
	 * Builds and forms the scanner dish at SOURCE, puts its transmitter on channel 73 and powers
	 * it; the bay's reader is given the same channel in stage 0, and a failed formation aborts the
	 * run.
	 */
	private static void source(WorldServer w)
	{
		FrameMachineDesign spec = FrameMachineDesign.get("standalone_dish");
		BridgeMachineChecks.frame(w, SOURCE, spec, 0);
		BridgeMachineChecks.frame(w, SOURCE, spec, 2);
		TileEntityConstructor dish = (TileEntityConstructor) w.func_175625_s(SOURCE);
		need(dish.assemble(), "formed scanner");
		TransmitterSlots.configure(dish, ChannelList.of(73), 256, false);
		DeferredTileLoad.flush(w);
		NavigationWorldChecks.power(w, dish);
	}

	static boolean tick(Minecraft mc, File output) throws Exception
	{
		// Each stage gets fewer than 700 calls; the message records client mode, slot, held item
		// and position, which are the conditions the click stages wait on.
		need(++ticks < 700, "bounded actual interaction mode="
				+ mc.field_71442_b.func_178889_l() + " slot="
				+ mc.field_71439_g.field_71071_by.field_70461_c + " held="
				+ mc.field_71439_g.func_184614_ca() + " position="
				+ mc.field_71439_g.func_174791_d());
		mc.field_71474_y.field_82881_y = false;
		mc.field_71474_y.field_74319_N = true;

		if (stage == 0)
		{
			// Setup closes the client screen and sets its game type to Survival, then the server
			// rebuilds the site.
			mc.field_71439_g.func_71053_j();
			mc.field_71442_b.func_78746_a(GameType.SURVIVAL);
			server(mc, () ->
			{
				EntityPlayerMP p = player(mc);
				WorldServer w = (WorldServer) p.func_71121_q();
				// Clears a fixed box around ROOT so leftovers from an earlier run cannot change
				// the assembly.
				for (BlockPos at: BlockPos.func_177980_a(ROOT.func_177982_a(-7, -3, -3),
						ROOT.func_177982_a(5, 6, 4)))
				{
					w.func_175698_g(at);
				}
				p.field_71071_by.func_174888_l();
				Block block = Block
						.func_149684_b("evmevel:navigation_table_flat");
				// Two adjacent flat tables form one assembly; rebuild assigns their roles.
				w.func_180501_a(ROOT, block.func_176223_P(), 2);
				w.func_180501_a(ROOT.func_177974_f(), block.func_176223_P(), 2);
				NavigationAssemblies.rebuild(w, ROOT);
				TileEntityNavigationTable a = table(w, ROOT);
				TileEntityNavigationTable b = table(w, ROOT.func_177974_f());
				// The two != tests assert that exactly one member got the chip mount and exactly
				// one got the bay.
				need(a.hasMount() != b.hasMount()
						&& a.hasModuleBay() != b.hasModuleBay(),
						"one chip and one module bay");
				// host is the bay member, which must be a different table from the one with the
				// mount.
				TileEntityNavigationTable host = a.hasModuleBay() ? a : b;
				bay = host.func_174877_v();
				need(!host.hasMount(), "bay is on second member");
				source(w);
				// The bay's reader listens on channel 73 so it hears the dish set up in source.
				host.reader().configureDisplay(
						new NavigationScreenSettings(-5, true, 1, false, false),
						true, 127, 0, ChannelList.of(73));
				for (BlockPos at: BlockPos.func_177980_a(
						PRESS.func_177982_a(-1, -1, -1),
						PRESS.func_177982_a(5, 4, 4)))
				{
					w.func_175698_g(at);
				}
				FrameMachineDesign press = FrameMachineDesign
						.get("assembly_press");
				BridgeMachineChecks.frame(w, PRESS, press, 0);
				BridgeMachineChecks.frame(w, PRESS, press, 2);
				TileEntityConstructor tile = (TileEntityConstructor) w
						.func_175625_s(PRESS);
				need(tile.assemble(), "manufacturing Press forms");
				// The press gets a catalog chip, a battery charged with 10,000 and one
				// Programmable Matter ingot, then the data-module design is selected; stage 9
				// waits for its output.
				tile.func_70299_a(0, CatalogChipData.masterStack());
				ItemStack battery = new ItemStack(
						ModItems.BATTERY_MODULE);
				ModuleBatteryData.receive(battery, 10_000, false);
				tile.synthesisInventory().setStackInSlot(2, battery);
				tile.synthesisInventory().setStackInSlot(0, new ItemStack(
						ModItems.PROGRAMMABLE_MATTER_INGOT));
				tile.selectDesign(tile
						.builderRecipeIndex("navigation_data_module"));
				DeferredTileLoad.flush(w);
				// The hand is emptied here; stage 9 puts the manufactured module into it.
				p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
				mode(p);
				aim(p, host);
			});
			stage = 9;
			ticks = 0;
			return false;
		}

		if (stage == 9)
		{
			// Polls the press output slot on the server each tick; an empty slot returns false and
			// the stage waits, bounded only by the tick limit.
			Boolean ready = mc.func_71401_C()
					.func_175586_a(
							() ->
							{
								EntityPlayerMP p = player(mc);
								TileEntityConstructor tile = (TileEntityConstructor) p.field_70170_p
										.func_175625_s(PRESS);
								ItemStack result = tile.synthesisInventory()
										.getStackInSlot(1);
								if (result.func_190926_b())
								{
									return false;
								}
								need(result.func_77973_b() == ModItems.NAVIGATION_DATA_MODULE,
										"actual powered Press manufactures new module");
								// An empty slot 0 shows that the ingot was used up by the
								// manufacture.
								need(tile.synthesisInventory().getStackInSlot(0)
										.func_190926_b(),
										"manufacture consumes Matter Ingot");
								// Moves one module from output slot 1 into the main hand and syncs
								// it, which meets the held-item condition of stage 1.
								p.func_184611_a(EnumHand.MAIN_HAND,
										tile.synthesisInventory().extractItem(1, 1, false));
								p.field_71069_bz.func_75142_b();
								return true;
							}).get();
			if (!ready) return false;
			stage = 1;
			ticks = 0;
			return false;
		}

		// Right-click the module bay from the client once the player has settled in place.
		if (stage == 1 || stage == 4 || stage == 6)
		{
			// Stage 4 clicks with an empty hand to take the module out; stages 1 and 6 click while
			// holding it to insert.
			boolean empty = stage == 4;
			// Waits at least 15 ticks, and until the client agrees on Survival, slot 0, a squared
			// distance to feet of at most 0.03 (about 0.17 blocks) and the expected empty or full
			// hand.
			if (ticks < 15
					|| mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
					|| mc.field_71439_g.field_71071_by.field_70461_c != 0
					|| (mc.field_71439_g.func_70092_e(feet.field_72450_a,
							feet.field_72448_b, feet.field_72449_c) > 0.03)
					|| mc.field_71439_g.func_184614_ca().func_190926_b() != empty)
			{
				return false;
			}
			// An insert click also needs exactly one navigation data module in hand.
			if (!empty
					&& (mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.NAVIGATION_DATA_MODULE
							|| mc.field_71439_g.func_184614_ca()
									.func_190916_E() != 1))
			{
				return false;
			}
			// Uses the client's own copy of the table, which may not have synced yet; returning
			// false retries on the next tick.
			TileEntityNavigationTable host = table(mc.field_71441_e, bay);
			if (host == null || !host.hasModuleBay())
			{
				return false;
			}
			MachineMountSurface m = NavigationModuleSlot.surface(host);
			need(m != null, "actual low bay surface");
			// Clicks the bay face at the surface centre through the client controller, as a player
			// right-click would; stage++ moves 1 to 2, 4 to 5 and 6 to 7.
			mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e,
					bay, host.moduleFacing(), m.center, EnumHand.MAIN_HAND);
			stage++;
			ticks = 0;
			return false;
		}

		if (stage == 2)
		{
			// Waits 20 ticks after the click before checking on the server.
			if (ticks < 20) return false;
			server(mc, () ->
			{
				EntityPlayerMP p = player(mc);
				TileEntityNavigationTable host = table(p.field_70170_p, bay);
				// The module lives in the storage tile that the bay resolves to, which need not be
				// the bay tile itself.
				TileEntityNavigationTable storage = host.moduleStorage();
				ItemStack module = storage.storedModule();
				// In Survival the insertion must store exactly one module and leave the hand
				// empty.
				need(module.func_190916_E() == 1
						&& p.func_184614_ca().func_190926_b(),
						"Survival insertion owns one module and consumes one");
				need(NavigationModuleData.bound(module)
						&& NavigationModuleData.dimension(module) == 0
						&& NavigationModuleData.count(module) == 1,
						"first source scan binds dimension");
				int radius = NavigationSources.radius(
						(TileEntityConstructor) p.field_70170_p.func_175625_s(SOURCE));
				// Coverage must match the dish radius exactly: the point radius blocks out from
				// SOURCE along x is inside, and one block further is not.
				need(NavigationSources.contains(NavigationModuleData
						.areas(module, 0),
						SOURCE.func_177958_n() + radius,
						SOURCE.func_177952_p()),
						"record entire source radius, beyond viewport");
				need(!NavigationSources.contains(NavigationModuleData
						.areas(module, 0),
						SOURCE.func_177958_n() + radius + 1,
						SOURCE.func_177952_p()), "no extra coverage");
				// recorded is taken before the later checks so they can detect any change to the
				// module.
				recorded = module.func_77946_l();
				// Checks rotated snapshots and legacy decoding while the module is installed.
				carried(p.func_71121_q());
				// Saving the storage tile and loading the tag into a fresh tile must give back an
				// equal stack.
				NBTTagCompound saved = storage.func_189515_b(new NBTTagCompound());
				TileEntityNavigationTable reload = new TileEntityNavigationTable();
				reload.func_145839_a(saved);
				need(ItemStack.func_77989_b(module, reload.storedModule()),
						"module data round trips exactly");
				// A module bound to dimension 0 has no areas for dimension 1 and refuses to record
				// there.
				need(NavigationModuleData.areas(module, 1).isEmpty()
						&& !NavigationModuleData.record(module, 1,
								Collections.singletonList(
										new NavigationSources.Area(0, 0, 500))),
						"dimension binding cannot be changed");
				// Recording the same areas again returns false and leaves the stack equal to
				// recorded.
				need(!NavigationModuleData.record(module,
						0,
						NavigationModuleData.areas(module,
								0))
						&& ItemStack.func_77989_b(recorded, module),
						"repeated scans do not grow saved payload");
				// A blank module tests a large area after a write and reload: centre x -31 with
				// radius 10,000 reaches -31 + 10,000 = 9969, so 9969 is inside and 9970 outside at
				// z 47.
				ItemStack enlarged = new ItemStack(ModItems.NAVIGATION_DATA_MODULE);
				need(NavigationModuleData.record(enlarged,
						0,
						Collections.singletonList(
								new NavigationSources.Area(-31, 47, 10_000))),
						"record enlarged observer circle");
				ItemStack enlargedReload = new ItemStack(enlarged
						.func_77955_b(new NBTTagCompound()));
				need(NavigationSources.contains(NavigationModuleData.areas(
						enlargedReload, 0),
						9969, 47)
						&& !NavigationSources.contains(NavigationModuleData.areas(
								enlargedReload, 0),
								9970, 47),
						"10000 radius persists with exact edge");
				ItemStack maximum = new ItemStack(ModItems.NAVIGATION_DATA_MODULE);
				List<NavigationSources.Area> areas = new ArrayList<NavigationSources.Area>();
				// 1024 areas 10,000 apart with radius 500 fill the module; one more area must then
				// be refused without losing what is stored.
				for (int i = 0; i < 1024; i++)
				{
					areas.add(new NavigationSources.Area(i * 10_000, 10_000, 500));
				}
				need(NavigationModuleData.record(maximum,
						0, areas)
						&& NavigationModuleData.count(maximum) == 1024,
						"bounded area capacity");
				need(!NavigationModuleData.record(maximum,
						0,
						Collections.singletonList(new NavigationSources.Area(-10_000,
								-10_000, 500))), "full module keeps existing data");
				// The full stack must write above 12,000 bytes while its summary stays under 512,
				// showing that the summary leaves out the coverage arrays.
				NBTTagCompound full = maximum.func_77955_b(new NBTTagCompound());
				NBTTagCompound summary = NavigationModuleData.summary(maximum)
						.func_77955_b(new NBTTagCompound());
				int fullBytes = bytes(full);
				int summaryBytes = bytes(summary);
				need(fullBytes > 12_000 && summaryBytes < 512,
						"world updates omit coverage arrays");
				System.out.println("[evmevel] navigation-module-wire PASS full="
						+ fullBytes + " summary=" + summaryBytes + " bounded=" + 1024);
				((TileEntityConstructor) p.field_70170_p.func_175625_s(SOURCE))
						.dismantle();
				// With the dish dismantled and the reader's channels cleared, coverage must still
				// come from the stored module.
				host.reader().setRedstoneChannels(ChannelList.EMPTY);
				need(!NavigationService.coverage(host.reader()).isEmpty(),
						"recorded areas survive source disconnect");
				// The loaded chunk count is taken before and after colouring a point one block
				// inside the recorded edge; an equal count shows the read loaded no chunks.
				int chunks = p.func_71121_q().func_72863_F().func_73152_e();
				NavigationService.color(p.field_70170_p,
						SOURCE.func_177958_n() + radius - 1, SOURCE.func_177952_p(), true);
				need(chunks == p.func_71121_q().func_72863_F().func_73152_e(),
						"offline area reads never load chunks");
			});
			stage = 3;
			ticks = 0;
			return false;
		}

		if (stage == 3)
		{
			if (ticks < 20) return false;
			// Runs the visual checks and saves a screenshot of the installed module into output.
			NavigationModuleVisualChecks.run(mc, output);
			ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c,
					mc.field_71440_d, mc.func_147110_a()), "png",
					new File(output, "navigation-module-installed.png"));
			server(mc, () ->
			{
				EntityPlayerMP p = player(mc);
				// Copies the held stack to slot 1 and clears the hand so stage 4 sees the empty
				// hand it needs, then re-aims at the bay.
				p.field_71071_by.func_70299_a(1, p.func_184614_ca().func_77946_l());
				p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
				p.field_71069_bz.func_75142_b();
				aim(p, table(p.field_70170_p, bay));
			});
			stage = 4;
			ticks = 0;
			return false;
		}

		if (stage == 5)
		{
			if (ticks < 20) return false;
			server(mc, () ->
			{
				EntityPlayerMP p = player(mc);
				// Removal must leave the bay empty and put a stack equal to recorded in hand; the
				// player is then re-aimed for the stage 6 reinsertion.
				need(table(p.field_70170_p, bay).moduleStack().func_190926_b()
						&& ItemStack.func_77989_b(recorded, p.func_184614_ca()),
						"actual empty-hand removal preserves all data");
				aim(p, table(p.field_70170_p, bay));
			});
			stage = 6;
			ticks = 0;
			return false;
		}

		if (stage == 7)
		{
			if (ticks < 25) return false;
			server(mc, () ->
			{
				EntityPlayerMP p = player(mc);
				WorldServer w = (WorldServer) p.func_71121_q();
				// The owning tile's position is kept so the role changes can be checked against
				// it.
				TileEntityNavigationTable original = table(w, bay).moduleStorage();
				BlockPos originalOwner = original.func_174877_v();
				need(ItemStack.func_77989_b(recorded, original.storedModule()),
						"reinsertion retains data");
				// A third table joins at ROOT offset 2; after the rebuild exactly one of the three
				// has the bay and exactly one holds a module, and it is still the original owner.
				w.func_180501_a(ROOT.func_177965_g(2),
						Block.func_149684_b("evmevel:navigation_table_flat")
								.func_176223_P(), 2);
				NavigationAssemblies.rebuild(w, ROOT);
				int slots = 0;
				int items = 0;
				for (int i = 0; i < 3; i++)
				{
					TileEntityNavigationTable t = table(w, ROOT.func_177965_g(i));
					if (t.hasModuleBay()) slots++;
					if (!t.storedModule().func_190926_b()) items++;
				}
				need(slots == 1 && items == 1 && ItemStack.func_77989_b(
						table(w, originalOwner).storedModule(), recorded),
						"expansion changes roles without moving or duplicating item ownership");
				// Removes every table except the owner, then rebuilds three times; a lone table
				// must lose its bay and eject its module, and the repeated rebuilds must not eject
				// it again.
				for (int i = 0; i < 3; i++)
				{
					if (!ROOT.func_177965_g(i).equals(originalOwner))
					{
						w.func_175698_g(ROOT.func_177965_g(i));
					}
				}
				for (int i = 0; i < 3; i++)
				{
					NavigationAssemblies.rebuild(w, originalOwner);
				}
				need(table(w, originalOwner).storedModule().func_190926_b()
						&& !table(w, originalOwner).hasModuleBay(),
						"singleton loses bay and ejects inventory");
				// Counts module items by stack size in a box around the site; each must equal
				// recorded and the total must be one.
				int drops = 0;
				for (EntityItem e: w.func_72872_a(EntityItem.class,
						new AxisAlignedBB(ROOT.func_177982_a(-3, -3, -3),
								ROOT.func_177982_a(6, 4, 4))))
				{
					if (NavigationModuleData.item(e.func_92059_d()))
					{
						drops += e.func_92059_d().func_190916_E();
						need(ItemStack.func_77989_b(recorded, e.func_92059_d()),
								"ejected item retains recorded areas");
					}
				}
				need(drops == 1, "exactly one module ejected after repeated rebuilds");
			});
			// Final pass line; setting stage 8 makes every later call return true.
			System.out.println("[evmevel] navigation-module PASS checks="
					+ checks + " Survival insert/remove/reinsert whole-source areas"
					+ " dimension lock saved data offline read bounded payload"
					+ " topology roles single ejection");
			stage = 8;
			return true;
		}

		// Only stage 8 reaches here with true, so completion keeps being reported on any later
		// call.
		return stage == 8;
	}

	/**
	 * Checks that a moved copy of the two-table assembly keeps module ownership; it is called in
	 * stage 2 while the module is installed.
	 */
	private static void carried(WorldServer world)
	{
		List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
		for (int i = 0; i < 2; i++)
		{
			BlockPos at = ROOT.func_177965_g(i);
			BlockPos local = new BlockPos(i, 0, 0);
			// Each cell carries the table's saved tag with x, y and z rewritten to the local
			// position (i, 0, 0).
			NBTTagCompound tag = table(world, at).func_189515_b(new NBTTagCompound());
			tag.func_74768_a("x", i);
			tag.func_74768_a("y", 0);
			tag.func_74768_a("z", 0);
			cells.add(new VehicleStructure.Cell(local, world.func_180495_p(at), tag));
		}
		VehicleStructure original = VehicleStructure.display(cells);
		VehicleWorld view = new VehicleWorld(world, original);
		// Quarter turns 0 to 3. In each rotated view exactly one tile stores the module, yet every
		// tile must resolve moduleStack to recorded, and a bay's facing must match the rotated
		// block's FACING.
		for (int turns = 0; turns < 4; turns++)
		{
			VehicleStructure rotated = VehicleRotation.rotate(original, view, turns);
			VehicleWorld carried = new VehicleWorld(world, rotated);
			int count = 0;
			for (TileEntity raw: carried.tiles.values())
			{
				TileEntityNavigationTable t = (TileEntityNavigationTable) raw;
				if (!t.storedModule().func_190926_b()) count++;
				need(ItemStack.func_77989_b(recorded, t.moduleStack()),
						"rotated relative module storage resolves original data");
				if (t.hasModuleBay())
				{
					need(t.moduleFacing() == carried.func_180495_p(t.func_174877_v())
							.func_177229_b(BlockVandorDirectional.FACING),
							"bay facing rotates with housing");
				}
			}
			need(count == 1, "one module owner in rotated saved snapshot");
		}
		// Removes the five module keys to imitate a save made before modules existed; loading and
		// saving it again must not add storage or bay keys.
		NBTTagCompound legacy = table(world, ROOT).func_189515_b(new NBTTagCompound());
		for (String key: new String[] {"NavigationDataModule",
				"NavigationModuleSequence", "NavigationModuleStorage",
				"NavigationModuleBay", "NavigationModuleFacing"})
		{
			legacy.func_82580_o(key);
		}
		TileEntityNavigationTable old = new TileEntityNavigationTable();
		old.func_145839_a(legacy);
		NBTTagCompound round = old.func_189515_b(new NBTTagCompound());
		need(!round.func_74764_b("NavigationModuleStorage")
				&& !round.func_74764_b("NavigationModuleBay"),
				"pre-module saved tiles do not gain default ownership fields during snapshot decoding");
	}

	/**
	 * Returns the number of bytes CompressedStreamTools writes for tag into memory; an IOException
	 * is rethrown unchecked so callers need no handling.
	 */
	private static int bytes(NBTTagCompound tag)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CompressedStreamTools.func_74800_a(tag, new DataOutputStream(out));
			return out.size();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
