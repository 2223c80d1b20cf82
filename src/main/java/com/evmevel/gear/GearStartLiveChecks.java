/*
 * Runs a client-driven live check of swing-arm start-angle handling across a range of numbered
 * fixtures, doing the world work on the integrated server. `tick` is called once per client tick.
 * From tick 80 on, it schedules a closure on the server that advances a static stage machine for
 * the current fixture: 0, -1, 10, 1, 20, 21, 30, 2, 3, then the next fixture. The static
 * `fixture`, `stage`, `ticks` and `obstruction` carry state from one call to the next and are
 * never reset once `fixture` reaches `LIMIT`. Any failed `require`, including those inside
 * `dialog`, throws with the current fixture, stage and tick count.
 */
package com.evmevel.gear;

import com.evmevel.container.ContainerModularGear;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.items.ConfigurationAccess;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class GearStartLiveChecks {
	/**
	 * Both bounds come from JVM system properties, and the first call to `tick` requires 0 <=
	 * FIRST < LIMIT <= 48.
	 */
	private static final int FIRST = Integer.getInteger("evmevel.armStartFixture", 0);
	private static final int LIMIT = Integer.getInteger("evmevel.armStartLimit", 48);
	private static int fixture = FIRST;
	/**
	 * `ticks` is set back to 80 when entering stages -1 and 10 and after each passed fixture, so
	 * every timeout is measured from the last reset.
	 */
	private static int stage;
	private static int ticks;
	private static BlockPos obstruction;
	/**
	 * Fixed base cell of the arm under test; every placement, clearing and distance check is taken
	 * relative to it.
	 */
	private static final BlockPos ROOT = new BlockPos(620, 170, 260);

	/**
	 * Multiplies each coordinate by n; for example (0,0,-1) with n = -1 gives (0,0,1).
	 */
	private static BlockPos scale(BlockPos p, int n) {
		return new BlockPos(p.func_177958_n() * n, p.func_177956_o() * n, p.func_177952_p() * n);
	}

	private static void require(boolean ok, String reason) {
		if (!ok) {
			throw new IllegalStateException("start-angle fixture=" + fixture + " stage=" + stage + " ticks=" + ticks
					+ ": " + reason);
		}
	}

	/**
	 * Returns quietly when `ContainerModularGear.resolve` finds a container for ROOT; otherwise it
	 * fails with a snapshot of the raw tile, its controller, the actor, the locks, the access
	 * check and the client state.
	 */
	private static void dialog(WorldServer world, EntityPlayerMP actor, GearTileEntity arm, String client, String reason) {
		if (ContainerModularGear.resolve(actor, world, ROOT.func_177958_n(), ROOT.func_177956_o(), ROOT.func_177952_p()) != null) {
			return;
		}
		TileEntity raw = world.func_175625_s(ROOT);
		// `root` is null when the tile at ROOT is missing or is not a `GearTileEntity`.
		GearTileEntity root = raw instanceof GearTileEntity ? ((GearTileEntity) raw).loadedController() : null;
		require(false, reason + " raw=" + (raw == null ? "null" : raw.getClass().getSimpleName() + "@"
				+ raw.func_174877_v() + " invalid=" + raw.func_145837_r())
				+ " rawOwner=" + (raw instanceof GearTileEntity ? ((GearTileEntity) raw).owner() : null)
				+ " controller=" + (root == null ? "null" : root.func_174877_v()
				+ " owner=" + root.owner() + " operational=" + root.isOperational() + " mode=" + root.mode()
				+ " progress=" + root.progress() + " target=" + root.target() + " start=" + root.startAngle()
				+ " physicalStart=" + root.physicalStartAngle() + " end=" + root.configuredEndAngle()
				+ " payload=" + (root.payload() == null ? "none" : root.payload().materialized() ? "native" : "captured"))
				+ " actor=" + actor.func_174791_d() + " distanceSq=" + actor.func_174818_b(ROOT)
				+ " mode=" + actor.field_71134_c.func_73081_b()
				+ " flying=" + actor.field_71075_bZ.field_75100_b + " slot=" + actor.field_71071_by.field_70461_c
				+ " held=" + actor.func_184614_ca() + " rootLocked=" + ArmTransactions.locked(world, ROOT)
				+ " controllerLocked=" + (root != null && ArmTransactions.locked(world, root.func_174877_v()))
				+ " accessAllowed=" + ConfigurationAccess.canKeepDialogOpen(actor, world, ROOT)
				+ " armIdentity=" + (raw == arm)
				+ " client=" + client);
	}

	/**
	 * Places bedrock in a free cell of the payload's end pose and keeps the first one that leaves the
	 * first step clear but blocks a later step.
	 */
	private static BlockPos lateObstruction(WorldServer world, GearTileEntity arm) {
		// `source` holds the arm's boxes at progress 1.0, where it stands now; each destination is
		// a payload box at progress 0.0.
		List<AxisAlignedBB> source = GearGeometry.boxes(arm, 1.0D);
		for (AxisAlignedBB destination : arm.payload().boxes(arm, 0.0D)) {
			// The upper corner is pulled in by 0.0001, so a box ending exactly on a block boundary
			// does not take in the next cell; a maxX of 3.0 becomes 2.9999 and covers up to cell
			// 2.
			for (BlockPos raw : BlockPos.func_177980_a(
					new BlockPos(destination.field_72340_a, destination.field_72338_b, destination.field_72339_c),
					new BlockPos(destination.field_72336_d - 0.0001D, destination.field_72337_e - 0.0001D,
							destination.field_72334_f - 0.0001D))) {
				BlockPos at = raw.func_185334_h();
				AxisAlignedBB cell = new AxisAlignedBB(at);
				// Skips cells that belong to the arm or are not air, and cells that only touch the
				// destination box once it is shrunk by 0.0001.
				if (arm.members().contains(at) || !world.func_175623_d(at)
						|| !destination.func_186664_h(0.0001D).func_72326_a(cell)) {
					continue;
				}
				boolean clear = true;
				// A cell that meets any source box is rejected, so the obstacle never overlaps the
				// arm where it already stands.
				for (AxisAlignedBB box : source) {
					if (box.func_186664_h(0.0001D).func_72326_a(cell)) {
						clear = false;
						break;
					}
				}
				if (!clear) {
					continue;
				}
				world.func_180501_a(at, Blocks.field_150357_h.func_176223_P(), 3);
				boolean selected = false;
				try {
					// Step k tests progress 1 - (k-1)/24 to 1 - k/24. Step 1 is 1.0 to 23/24
					// (0.9583…), and step 2 is 23/24 to 22/24. A cell is chosen only when step 1
					// is clear and some later step up to 24 is blocked.
					clear = GearGeometry.canMove(arm, 1.0D, 0.9583333333333334D);
					boolean laterBlocked = false;
					for (int step = 2; clear && step <= 24; step++) {
						if (!GearGeometry.canMove(arm, 1.0D - (step - 1) / 24.0D, 1.0D - step / 24.0D)) {
							laterBlocked = true;
							break;
						}
					}
					if (clear && laterBlocked) {
						selected = true;
						return at;
					}
				} finally {
					// `riderPlan` is cleared after the probes, whether or not the cell is kept.
					arm.riderPlan = null;
					// Only the returned cell keeps its block; every trial cell that is rejected is
					// set back to air.
					if (!selected) {
						world.func_175698_g(at);
					}
				}
			}
		}
		// Reached only when no free cell in any destination box meets both step conditions.
		throw new IllegalStateException("No late obstacle clear of the actual 45 degree source pose: " + source);
	}

	/**
	 * Returns true only after every fixture in range has passed. The closure runs on the
	 * integrated server, and `get()` makes the client thread wait for its result.
	 */
	public static boolean tick(Minecraft mc) throws Exception {
		// The first call checks the fixture range, closes any open screen and turns off one client
		// option.
		if (++ticks == 1) {
			require(FIRST >= 0 && LIMIT > FIRST && LIMIT <= 48,
					"fixture range must satisfy 0 <= start < limit <= 48; start=" + FIRST + " limit=" + LIMIT);
			mc.func_147108_a(null);
			mc.field_71474_y.field_82881_y = false;
		}
		// Nothing is checked before tick 80.
		if (ticks < 80) {
			return false;
		}
		// True when the client sees creative mode, flying, slot 0, an empty hand, and a squared
		// distance below 1 to the point 4 above ROOT's centre, which is where stage 0 teleports
		// the server player.
		boolean clientReady = mc.field_71442_b.func_178889_l() == GameType.CREATIVE
				&& mc.field_71439_g.field_71075_bZ.field_75100_b && mc.field_71439_g.field_71071_by.field_70461_c == 0
				&& mc.field_71439_g.func_184614_ca().func_190926_b()
				&& mc.field_71439_g.func_70092_e(ROOT.func_177958_n() + 0.5D, ROOT.func_177956_o() + 4.0D,
						ROOT.func_177952_p() + 0.5D) < 1.0D;
		// Built on the client thread before scheduling, so failure messages on the server show
		// what the client saw.
		String client = "position=" + mc.field_71439_g.func_174791_d()
				+ " distanceSq=" + mc.field_71439_g.func_174818_b(ROOT)
				+ " mode=" + mc.field_71442_b.func_178889_l()
				+ " flying=" + mc.field_71439_g.field_71075_bZ.field_75100_b
				+ " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
				+ " held=" + mc.field_71439_g.func_184614_ca();
		return mc.func_71401_C().func_175586_a(() -> {
			// Uses dimension 0 and the first player in the server list.
			WorldServer world = mc.func_71401_C().func_71218_a(0);
			EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
			// All fixtures are done; `cases` counts them, so a range of 0 to 48 reports 48.
			if (fixture == LIMIT) {
				System.out.println("[evmevel][reprolab] arm-start PASS range=[" + FIRST + "," + LIMIT
						+ ") cases=" + (LIMIT - FIRST)
						+ " regular-Large six-mounts both-payload-modes joined-independent"
						+ " blocked-Start-refusal retry Surface native-payload source-retarget"
						+ " journal motion reversal reload endpoint-pose");
				return true;
			}
			// The fixture number picks the case. Fixture % 6 gives the facing, (% 12) < 6 the
			// regular arm, (% 24) < 12 RotatePayload on, and >= 24 a joined pair carrying the
			// surface payload. For example, fixture 31 means facing index 1, the large arm,
			// rotation on, and joined.
			EnumFacing face = EnumFacing.values()[fixture % 6];
			GearBlock block = (fixture % 12) < 6 ? GearRegistry.GEAR_SWING_ARM : GearRegistry.LARGE_GEAR_SWING_ARM;
			GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
			// Puts the server player into the exact state that `clientReady` expects, then waits
			// in stage -1 with a fresh tick count.
			if (stage == 0) {
				actor.func_71033_a(GameType.CREATIVE);
				actor.field_71075_bZ.field_75100_b = true;
				actor.func_71016_p();
				actor.field_71071_by.field_70461_c = 0;
				actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
				actor.field_71069_bz.func_75142_b();
				actor.field_71135_a.func_147364_a(ROOT.func_177958_n() + 0.5D, ROOT.func_177956_o() + 4.0D,
						ROOT.func_177952_p() + 0.5D, 0.0F, 0.0F);
				stage = -1;
				ticks = 80;
				return false;
			}
			if (stage == -1) {
				// Gives the client up to 240 ticks (80 to 319) to report the matching state.
				require(ticks < 320, "fixture client placement synchronization: " + client
						+ " actor=" + actor.func_174791_d()
						+ " mode=" + actor.field_71134_c.func_73081_b()
						+ " flying=" + actor.field_71075_bZ.field_75100_b
						+ " slot=" + actor.field_71071_by.field_70461_c
						+ " held=" + actor.func_184614_ca());
				if (!clientReady) {
					return false;
				}
				// Clears a 15-block cube centred on ROOT so earlier fixtures leave nothing behind.
				for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-7, -7, -7), ROOT.func_177982_a(7, 7, 7))) {
					world.func_175698_g(at);
				}
				// A support block goes behind ROOT, opposite the facing, and two arm blocks are
				// then placed outward along the facing.
				world.func_180501_a(ROOT.func_177972_a(face.func_176734_d()), Blocks.field_150348_b.func_176223_P(), 3);
				for (int n = 0; n < 2; n++) {
					BlockPos at = ROOT.func_177967_a(face, n);
					require(((ItemBlock) Item.func_150898_a(block)).placeBlockAt(
							new ItemStack(block), actor, world, at, face, 0.5F, 0.5F, 0.5F, block.func_176223_P()),
							"ordinary arm placement");
				}
				arm = (GearTileEntity) world.func_175625_s(ROOT);
				arm.operator(actor);
				// The first rebuild must succeed; the rebuild after setting RotatePayload is not
				// checked.
				require(arm.rebuild(), "native arm forms " + arm.error());
				NBTTagCompound options = arm.settings();
				options.func_74757_a("RotatePayload", fixture % 24 < 12);
				arm.configure(options);
				arm.rebuild();
				// The payload sits two cells out along the facing from ROOT.
				Block payload = fixture >= 24 ? Block.func_149684_b("evmevel:turntable_surface") : Blocks.field_150339_S;
				world.func_180501_a(ROOT.func_177967_a(face, 2), payload.func_176223_P(), 3);
				if (fixture >= 24) {
					// `unit` is negated when it compares below the origin, so the second arm is
					// always offset by a non-negative `unit`; for example, (-1,0,0) becomes
					// (1,0,0) and `side` becomes (2,0,0).
					BlockPos unit = ArmOrientation.vector(face, new BlockPos(1, 0, 0));
					if (unit.compareTo(BlockPos.field_177992_a) < 0) {
						unit = scale(unit, -1);
					}
					BlockPos side = scale(unit, 2);
					BlockPos second = ROOT.func_177971_a(side);
					world.func_180501_a(second.func_177972_a(face.func_176734_d()), Blocks.field_150348_b.func_176223_P(), 3);
					for (int n = 0; n < 2; n++) {
						require(((ItemBlock) Item.func_150898_a(block)).placeBlockAt(
								new ItemStack(block), actor, world, second.func_177967_a(face, n), face,
								0.5F, 0.5F, 0.5F, block.func_176223_P()), "ordinary joined placement");
					}
					// Both arms get JoinArms and the same RotatePayload value.
					for (BlockPos base : new BlockPos[] {ROOT, second}) {
						GearTileEntity member = (GearTileEntity) world.func_175625_s(base);
						member.operator(actor);
						require(member.rebuild(), "joined arm forms");
						options = member.settings();
						options.func_74757_a("JoinArms", true);
						options.func_74757_a("RotatePayload", fixture % 24 < 12);
						member.configure(options);
					}
					// Fills a row of three payload cells from the first payload cell out to two
					// units along `unit`, spanning both arms.
					for (int n = 0; n <= 2; n++) {
						world.func_180501_a(ROOT.func_177967_a(face, 2).func_177971_a(scale(unit, n)),
								payload.func_176223_P(), 3);
					}
					// Joining is proven by one rebuild that reports two columns.
					require(arm.rebuild() && arm.columns().size() == 2, "joined line shares one root");
				}
				options = arm.settings();
				// Asks for start 90 and end -90. The foot cell below the arm is carried to its
				// pose at progress 0, turned for the facing and moved to ROOT, and the obstruction
				// is the block containing that box's centre.
				options.func_74780_a("StartAngle", 90.0D);
				options.func_74780_a("ActiveAngle", -90.0D);
				arm.configure(options);
				GearMotion.Bounds end = arm.pose(0.0D).transformFootBounds(
						new GearMotion.Bounds(0.0D, -2.0D, 0.0D, 1.0D, -1.0D, 1.0D));
				AxisAlignedBB box = ArmOrientation.box(face,
						new AxisAlignedBB(end.minX, end.minY, end.minZ, end.maxX, end.maxY, end.maxZ)).func_186670_a(ROOT);
				obstruction = new BlockPos((box.field_72340_a + box.field_72336_d) / 2.0D,
						(box.field_72338_b + box.field_72337_e) / 2.0D, (box.field_72339_c + box.field_72334_f) / 2.0D);
				// The obstacle must not be an arm cell or the payload cell, and it must be air
				// before it is placed, so Start is refused because of this block alone.
				require(!arm.members().contains(obstruction) && !obstruction.equals(ROOT.func_177967_a(face, 2)),
						"late obstacle is outside source and arm cells");
				require(world.func_175623_d(obstruction), "initial obstacle is clear of every native source cell");
				world.func_180501_a(obstruction, Blocks.field_150357_h.func_176223_P(), 3);
				stage = 10;
				ticks = 80;
				return false;
			}
			// Stages 10 through 3 share this limit, because `ticks` is not reset between them,
			// which leaves 920 ticks for the rest of the fixture.
			require(ticks < 1000, "motion timeout progress=" + arm.progress() + " target=" + arm.target()
					+ " start=" + arm.physicalStartAngle() + " pose=" + arm.pose(arm.progress()).angleDegrees()
					+ " error=" + arm.error());
			if (stage == 10) {
				// Progress must stay at 1.0 while the refusal is pending, which shows that no step
				// was taken.
				require(arm.progress() == 1.0D,
						"blocked Start must refuse the complete adjustment before taking any step");
				// The refusal counts as settled once the target is set, ROOT is unlocked and the
				// payload is absent or native. Only then are the rollback, restored block and
				// dialog checked, the obstacle removed and Start 90 asked for again.
				if (arm.target() && !ArmTransactions.locked(world, ROOT) && (arm.payload() == null
						|| arm.payload().materialized())) {
					require(arm.physicalStartAngle() == 0.0D && arm.startAngle() == 0.0D
							&& arm.configuredEndAngle() == -90.0D,
							"refused Start clears adjustment and retains old endpoints");
					require(world.func_180495_p(ROOT.func_177967_a(face, 2)).func_177230_c() == (fixture >= 24
							? Block.func_149684_b("evmevel:turntable_surface") : Blocks.field_150339_S),
							"refusal restores original native attachment");
					dialog(world, actor, arm, client, "refused Start leaves configuration accessible");
					world.func_175698_g(obstruction);
					NBTTagCompound options = arm.settings();
					options.func_74780_a("StartAngle", 90.0D);
					arm.configure(options);
					stage = 1;
					return false;
				}
				return false;
			}
			if (stage == 1 && arm.physicalStartAngle() == 90.0D && arm.progress() == 1.0D
					&& !ArmTransactions.locked(world, ROOT)) {
				require(arm.pose(1.0D).angleDegrees() == 90.0D && arm.pose(0.0D).angleDegrees() == -90.0D,
						"separate configured endpoints");
				// Writes the arm to NBT and builds a separate tile from it, so both endpoints are
				// checked after a reload without replacing the live arm.
				NBTTagCompound saved = arm.func_189515_b(new NBTTagCompound());
				GearTileEntity reloaded = (GearTileEntity) TileEntity.func_190200_a(world, saved);
				require(reloaded != null && reloaded.startAngle() == 90.0D
						&& reloaded.configuredEndAngle() == -90.0D, "saved endpoints survive reload");
				NBTTagCompound options = arm.settings();
				options.func_74780_a("StartAngle", 45.0D);
				arm.configure(options);
				stage = 20;
				return false;
			}
			if (stage == 20 && arm.physicalStartAngle() == 45.0D && arm.progress() == 1.0D
					&& !ArmTransactions.locked(world, ROOT)) {
				// At 45 degrees the payload must still be captured, not native. The next
				// adjustment back to 90 then gets a late obstacle, so the first step is clear and
				// a later one is blocked.
				require(arm.payload() != null && !arm.payload().materialized(),
						"arbitrary 45 degree pose keeps one captured attachment");
				dialog(world, actor, arm, client, "dialog remains available at arbitrary stationary angle");
				NBTTagCompound options = arm.settings();
				options.func_74780_a("StartAngle", 90.0D);
				arm.configure(options);
				obstruction = lateObstruction(world, arm);
				stage = 21;
				return false;
			}
			if (stage == 21) {
				require(arm.progress() == 1.0D, "blocked adjustment from arbitrary angle does not move");
				if (arm.target() && !ArmTransactions.locked(world, ROOT)) {
					require(arm.physicalStartAngle() == 45.0D && arm.startAngle() == 45.0D
							&& arm.payload() != null && !arm.payload().materialized(),
							"blocked arbitrary Start restores settings and captured ownership");
					NBTTagCompound options = arm.settings();
					options.func_74780_a("StartAngle", 90.0D);
					arm.configure(options);
					// Replays the 1/24 steps from 1.0 until the first blocked one; if steps 1 to 3
					// are clear and step 4 is blocked, `lastClear` is 1 - 3/24 = 0.875.
					double lastClear = 1.0D;
					boolean blocked = false;
					for (int step = 1; step <= 24; step++) {
						double next = 1.0D - step / 24.0D;
						if (!GearGeometry.canMove(arm, lastClear, next)) {
							blocked = true;
							break;
						}
						lastClear = next;
					}
					arm.riderPlan = null;
					require(blocked && lastClear > 0.0D && lastClear < 1.0D,
							"old step sequence must have a clear partial pose before its first obstruction; lastClear="
									+ lastClear);
					for (AxisAlignedBB box : GearGeometry.boxes(arm, lastClear)) {
						require(GearGeometry.foreign(world, arm, box.func_186664_h(0.0001D)).isEmpty(),
								"saved old pose is geometrically clear before recovery: pose=" + lastClear
										+ " box=" + box);
					}
					require(!GearGeometry.canMove(arm, lastClear, Math.max(0.0D, lastClear - 1.0D / 24.0D)),
							"next old outward step is blocked");
					arm.riderPlan = null;
					// Stores the partial, blocked progress and round-trips it through NBT and
					// `onLoad`, so stage 30 sees a reloaded arm that stopped partway.
					arm.captureProgress(lastClear);
					arm.captureBlocked(true);
					NBTTagCompound stuck = arm.func_189515_b(new NBTTagCompound());
					arm.func_145839_a(stuck);
					arm.operator(actor);
					arm.onLoad();
					stage = 30;
					return false;
				}
				return false;
			}
			// Recovery must return to the 45 degree start with the end unchanged and the payload
			// still captured; the obstacle is then removed and the arm is sent toward its end.
			if (stage == 30 && arm.progress() == 1.0D && !ArmTransactions.locked(world, ROOT)) {
				require(arm.startAngle() == 45.0D && arm.physicalStartAngle() == 45.0D
						&& arm.configuredEndAngle() == -90.0D,
						"saved blocked adjustment returns to previous endpoint and clears setting");
				require(arm.payload() != null && !arm.payload().materialized(),
						"legacy partial adjustment retains exactly one captured attachment");
				dialog(world, actor, arm, client, "recovered saved adjustment permits configuration and retry");
				world.func_175698_g(obstruction);
				arm.target(false);
				stage = 2;
				return false;
			}
			// At the end the angle must be -90; the target is then flipped back to start the
			// reversal.
			if (stage == 2 && arm.progress() == 0.0D && !ArmTransactions.locked(world, ROOT)) {
				require(arm.pose(0.0D).angleDegrees() == -90.0D, "configured end angle reached");
				arm.target(true);
				stage = 3;
				return false;
			}
			// The return must reach 45 degrees with a payload still attached before the next
			// fixture begins from stage 0.
			if (stage == 3 && arm.progress() == 1.0D && !ArmTransactions.locked(world, ROOT)) {
				require(arm.pose(1.0D).angleDegrees() == 45.0D && arm.payload() != null,
						"reversal reaches configured source with retained ownership");
				System.out.println("[evmevel][reprolab] arm-start case PASS fixture=" + fixture);
				fixture++;
				stage = 0;
				ticks = 80;
			}
			return false;
		}).get();
	}
}
