/*
 * Lets a player mine single blocks out of the payload an arm carries, without changing the world
 * directly. trace finds payload cells in the arm's local block view, and dig checks a request,
 * adds survival progress per player and builds an NBT record of the harvest. The record holds the
 * actor, game mode, a payload snapshot, the tool, the cell and frozen drop entities, and it is
 * passed to ArmTransactions.prepareHarvest. apply re-checks that record before removing the cell,
 * while hold, rollback and publish pin, delete or release the drops by UUID. Event handlers stop
 * vanilla breaks of the arm block when the player's view ray hits its payload, and clear dig state
 * on logout.
 */
package com.evmevel.gear;

import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.world.ProtectionProbe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Enchantments;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

@Mod.EventBusSubscriber(modid = "evmevel")
public final class ArmPayloadHarvest {
	/**
	 * Hit info for a payload ray hit, giving the arm position and the cell in payload-local
	 * coordinates; dig requires both to match what the caller asked for.
	 */
	public static final class Target {
		public final BlockPos root;
		public final BlockPos cell;

		public Target(BlockPos root, BlockPos cell) {
			this.root = root.func_185334_h();
			this.cell = cell.func_185334_h();
		}
	}

	/**
	 * Keyed by player UUID, so each player has at most one dig in progress; entries leave on
	 * abort, completion, multiblock cells and logout.
	 */
	private static final Map<UUID, Dig> DIGS = new HashMap<>();
	/**
	 * Age is the player's current world time minus the last tick that added progress.
	 */
	static String diagnostic(EntityPlayerMP player) {
		Dig dig = DIGS.get(player.func_110124_au());
		return dig == null ? "no held dig" : "progress=" + dig.progress + " age=" + (player.field_70170_p.func_82737_E() - dig.tick);
	}
	/**
	 * tick is the last world tick that added progress, and tool is a copy of the held stack, kept
	 * so that a tool swap restarts the dig.
	 */
	private static final class Dig {
		BlockPos root;
		BlockPos cell;
		long tick;
		double progress;
		ItemStack tool;
	}

	/**
	 * Returns null when there is no payload, or when it is materialized or has an ownership
	 * journal, so those cases get no payload hit.
	 */
	public static RayTraceResult trace(GearTileEntity arm, Vec3d start, Vec3d end) {
		ArmPayload payload = arm.payload();
		if (payload == null || payload.materialized() || payload.hasOwnershipJournal()) return null;

		// Project the ray onto the payload's local axes and trace it in the payload's own block view
		Vec3d origin =
			payload.transform(arm, arm.progress(), 0D, 0D, 0D).func_178787_e(new Vec3d(arm.func_174877_v()));
		// a, b and c are the world-space images of the local unit axes relative to origin, and the
		// dot products below project the ray onto them.
		Vec3d a =
			payload.transform(arm, arm.progress(), 1D, 0D, 0D).func_178787_e(new Vec3d(arm.func_174877_v())).func_178788_d(origin);
		Vec3d b =
			payload.transform(arm, arm.progress(), 0D, 1D, 0D).func_178787_e(new Vec3d(arm.func_174877_v())).func_178788_d(origin);
		Vec3d c =
			payload.transform(arm, arm.progress(), 0D, 0D, 1D).func_178787_e(new Vec3d(arm.func_174877_v())).func_178788_d(origin);
		Vec3d s = start.func_178788_d(origin);
		Vec3d e = end.func_178788_d(origin);
		RayTraceResult hit =
			payload.view(arm).func_147447_a(
				new Vec3d(s.func_72430_b(a), s.func_72430_b(b), s.func_72430_b(c)),
				new Vec3d(e.func_72430_b(a), e.func_72430_b(b), e.func_72430_b(c)),
				false, true, false
			);
		if (hit == null) return null;
		// Maps the local hit back to world space as origin + x·a + y·b + z·c; a local hit of (0.5,
		// 1, 0.25) gives origin + 0.5a + b + 0.25c.
		Vec3d point = origin.func_178787_e(a.func_186678_a(hit.field_72307_f.field_72450_a))
			.func_178787_e(b.func_186678_a(hit.field_72307_f.field_72448_b))
			.func_178787_e(c.func_186678_a(hit.field_72307_f.field_72449_c));
		// The hit block reported is the arm's own position, so block-targeting callers see the arm
		// while hitInfo carries the cell.
		RayTraceResult result = new RayTraceResult(point, hit.field_178784_b, arm.func_174877_v());
		result.hitInfo = new Target(arm.func_174877_v(), hit.func_178782_a());
		return result;
	}

	/**
	 * Called repeatedly while a player attacks a payload cell; abort only clears state. The server
	 * re-traces from the eyes out to reach distance and goes on only if that trace hits the same
	 * root and cell, with the arm resting at progress 0 or 1.
	 */
	public static void dig(EntityPlayerMP player, BlockPos root, BlockPos cell, boolean abort) {
		if (abort) {
			DIGS.remove(player.func_110124_au());
			return;
		}
		WorldServer world = player.func_71121_q();
		if (player.field_70128_L || player.func_175149_v() || !world.func_175667_e(root)) return;
		if (ArmTransactions.locked(world, root)) return;
		TileEntity raw = world.func_175625_s(root);
		if (!(raw instanceof GearTileEntity)) return;
		GearTileEntity arm = (GearTileEntity) raw;
		Vec3d eyes = player.func_174824_e(1F);
		Vec3d end = eyes.func_178787_e(player.func_70676_i(1F)
			.func_186678_a(player.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e()));
		RayTraceResult hit = GearInteractions.trace(world, eyes, end);
		if (hit == null || !(hit.hitInfo instanceof Target) || !root.equals(((Target) hit.hitInfo).root) || !cell.equals(((Target) hit.hitInfo).cell)) return;
		if (arm.progress() != 0D && arm.progress() != 1D) return;
		VehicleStructure.Cell selected = null;
		// Linear scan of the payload cells, where the first cell at the requested position wins.
		for (VehicleStructure.Cell candidate : arm.payload().blocks.cells) if (candidate.pos.equals(cell)) {
			selected = candidate;
			break;
		}
		if (selected == null) return;
		if (ArmCorePayload.machine(selected.state)) {
			DIGS.remove(player.func_110124_au());
			player.func_146105_b(new TextComponentString("Return the arm to a native block pose before dismantling this multiblock."), true);
			return;
		}
		// World position the cell stands for, used for permissions, events and tool damage: root
		// (10,64,10) + offset (0,1,0) + cell (2,0,1) gives (12,65,11).
		BlockPos logical = root.func_177971_a(arm.payload().offset).func_177971_a(cell);
		// Each of the arm position, the logical position and the block holding the hit point goes
		// through VehicleService.permission.
		for (BlockPos at : new BlockPos[]{root, logical, new BlockPos(hit.field_72307_f)}) VehicleService.permission(player, at);
		// A negative value from this state query, taken in the payload view, stops the dig.
		if (selected.state.func_185887_b(arm.payload().view(arm), cell) < 0) return;
		if (!player.field_71075_bZ.field_75098_d) {
			// Survival mining accumulates progress once per tick while the same cell and tool stay targeted
			Dig dig = DIGS.get(player.func_110124_au());
			long tick = world.func_82737_E();
			// A fresh Dig replaces the old one when the target or tool changes, or when more than
			// 2 ticks passed since the last accumulation.
			if (dig == null || !root.equals(dig.root) || !cell.equals(dig.cell) || tick - dig.tick > 2L || !ItemStack.func_77989_b(dig.tool, player.func_184614_ca())) {
				dig = new Dig();
				dig.root = root;
				dig.cell = cell;
				// Starting one tick back lets the call that creates the Dig add progress on that
				// same tick.
				dig.tick = tick - 1L;
				dig.tool = player.func_184614_ca().func_77946_l();
				DIGS.put(player.func_110124_au(), dig);
			}
			// At most one accumulation per world tick, however many calls arrive; with 0.25 added
			// per tick, progress reaches 1 on the fourth accumulated tick.
			if (dig.tick == tick) return;
			dig.tick = tick;
			dig.progress += selected.state.func_185903_a(player, arm.payload().view(arm), cell);
			if (dig.progress < 1D) return;
		}
		// Creative players skip accumulation and reach here on their first valid call; a refusal
		// leaves the dig state in place.
		if (ProtectionProbe.refused(new BlockEvent.BreakEvent(world, logical, selected.state, player))) return;
		NonNullList<ItemStack> drops = NonNullList.func_191196_a();
		// Drops only in survival and when the block can be harvested: silk touch gives the pick
		// block, otherwise the block's drops with fortune.
		if (!player.field_71075_bZ.field_75098_d && selected.state.func_177230_c().canHarvestBlock(arm.payload().view(arm), cell, player)) {
			int fortune = EnchantmentHelper.func_77506_a(Enchantments.field_185308_t, player.func_184614_ca());
			boolean silk = EnchantmentHelper.func_77506_a(Enchantments.field_185306_r, player.func_184614_ca()) > 0
				&& selected.state.func_177230_c().canSilkHarvest(arm.payload().view(arm), cell, selected.state, player);
			if (silk) drops.add(selected.state.func_177230_c().getPickBlock(selected.state, new RayTraceResult(new Vec3d(cell), EnumFacing.UP, cell), arm.payload().view(arm), cell, player));
			else selected.state.func_177230_c().getDrops(drops, arm.payload().view(arm), cell, selected.state, fortune);
			float chance = ForgeEventFactory.fireBlockHarvesting(drops, world, logical, selected.state, fortune, 1F, silk, player);
			// Each stack survives when a random float is at most the chance returned by the
			// harvest event, so a chance of 1 keeps all of them.
			drops.removeIf(stack -> world.field_73012_v.nextFloat() > chance);
		}
		TileEntity tile = arm.payload().view(arm).func_175625_s(cell);
		// Inventory contents are added as copies, in creative as well.
		if (tile instanceof IInventory) {
			IInventory inventory = (IInventory) tile;
			for (int slot = 0; slot < inventory.func_70302_i_(); slot++)
				if (!inventory.func_70301_a(slot).func_190926_b()) drops.add(inventory.func_70301_a(slot).func_77946_l());
		}
		// Rejects more than 256 stacks before any record is prepared, the same bound items
		// enforces when reading.
		if (drops.size() > 256) throw new IllegalArgumentException("Too many dropped stacks; attachment retained");
		NBTTagCompound extra = new NBTTagCompound();
		extra.func_74757_a("HarvestCreative", player.field_71075_bZ.field_75098_d);
		extra.func_74772_a("HarvestCell", cell.func_177986_g());
		extra.func_186854_a("HarvestActor", player.func_110124_au());
		extra.func_74782_a("HarvestPayload", arm.payload().write());
		extra.func_74782_a("HarvestTool", player.func_184614_ca().func_77955_b(new NBTTagCompound()));
		NBTTagList items = new NBTTagList();
		// Centre of the cell under the current arm progress, so drops appear where the cell is
		// shown.
		Vec3d center = arm.payload()
			.transform(arm, arm.progress(), cell.func_177958_n() + 0.5D, cell.func_177956_o() + 0.5D, cell.func_177952_p() + 0.5D)
			.func_178787_e(new Vec3d(root));
		// Drops are built and frozen but not spawned here; their serialized UUID and Pos are what
		// hold, rollback and publish look up later.
		for (ItemStack stack : drops) if (!stack.func_190926_b()) {
			EntityItem item = new EntityItem(world, center.field_72450_a, center.field_72448_b, center.field_72449_c, stack);
			freeze(item);
			items.func_74742_a(item.func_189511_e(new NBTTagCompound()));
		}
		extra.func_74782_a("HarvestDrops", items);
		arm.operator(player);
		// Dig state is cleared only after the record is handed over.
		ArmTransactions.prepareHarvest(arm, extra);
		DIGS.remove(player.func_110124_au());
	}

	/**
	 * Pins a drop with zero velocity; publish later passes false to the two boolean setters called
	 * here.
	 */
	private static void freeze(EntityItem item) {
		item.func_174871_r();
		item.func_184224_h(true);
		item.func_189654_d(true);
		item.field_70159_w = item.field_70181_x = item.field_70179_y = 0D;
	}

	/**
	 * Re-freezes each spawned drop and snaps it back to its recorded Pos; UUIDs that do not
	 * resolve to an item are skipped.
	 */
	static void hold(WorldServer world, NBTTagCompound record) {
		for (NBTTagCompound data : items(record)) {
			Entity raw = world.func_175733_a(data.func_186857_a("UUID"));
			if (raw instanceof EntityItem) {
				freeze((EntityItem) raw);
				NBTTagList p = data.func_150295_c("Pos", Constants.NBT.TAG_DOUBLE);
				raw.func_70107_b(p.func_150309_d(0), p.func_150309_d(1), p.func_150309_d(2));
			}
		}
	}

	/**
	 * Returns the drop compounds of a record; lists over 256 entries throw, which bounds every
	 * reader.
	 */
	static List<NBTTagCompound> items(NBTTagCompound record) {
		NBTTagList list = record.func_150295_c("HarvestDrops", Constants.NBT.TAG_COMPOUND);
		if (list.func_74745_c() > 256) throw new IllegalArgumentException("Oversized harvest journal");
		List<NBTTagCompound> result = new ArrayList<>();
		for (int i = 0; i < list.func_74745_c(); i++) result.add(list.func_150305_b(i));
		return result;
	}

	/**
	 * Throws unless the arm is still at root, the actor is online and alive in the same game mode,
	 * the payload serializes identically and the held tool matches the recorded one.
	 */
	static void apply(WorldServer world, BlockPos root, NBTTagCompound record) {
		TileEntity raw = world.func_175625_s(root);
		if (!(raw instanceof GearTileEntity)) throw new IllegalArgumentException("Arm changed while mining");
		GearTileEntity arm = (GearTileEntity) raw;
		EntityPlayerMP player = (EntityPlayerMP) world.func_152378_a(record.func_186857_a("HarvestActor"));
		if (player == null || player.field_70128_L || player.field_71075_bZ.field_75098_d != record.func_74767_n("HarvestCreative") ||
			arm.payload() == null || !arm.payload().write().equals(record.func_74775_l("HarvestPayload")) ||
			!ItemStack.func_77989_b(player.func_184614_ca(), new ItemStack(record.func_74775_l("HarvestTool"))))
			throw new IllegalArgumentException("Mining inputs changed; payload retained");
		BlockPos cell = BlockPos.func_177969_a(record.func_74763_f("HarvestCell"));
		// The state is read before the cell is removed, because the tool-damage call at the end
		// needs it.
		IBlockState mined = arm.payload().view(arm).func_180495_p(cell);
		BlockPos logical = root.func_177971_a(arm.payload().offset).func_177971_a(cell);
		// The permission check runs inside the authorizing scope, and try-with-resources closes
		// the scope before the cell is removed.
		try (ArmTransactions.Scope scope = ArmTransactions.authorizing(arm)) {
			VehicleService.permission(player, root);
		}
		arm.removePayloadCell(cell);
		for (NBTTagCompound data : items(record)) {
			EntityItem item = new EntityItem(world);
			// Each drop is rebuilt from its record, so it keeps the UUID the other phases use to
			// find it.
			item.func_70020_e(data);
			if (!world.func_72838_d(item)) throw new IllegalArgumentException("Item drop refused; payload retained");
		}
		if (!player.field_71075_bZ.field_75098_d) {
			// Survival players pay exhaustion and tool wear against the logical position.
			player.func_71020_j(0.005F);
			if (!player.func_184614_ca().func_190926_b()) player.func_184614_ca().func_179548_a(world, mined, logical, player);
		}
	}

	/**
	 * Removes every frozen drop that still resolves by UUID.
	 */
	static void rollback(WorldServer world, NBTTagCompound record) {
		for (NBTTagCompound data : items(record)) {
			Entity item = world.func_175733_a(data.func_186857_a("UUID"));
			if (item instanceof EntityItem) world.func_72973_f(item);
		}
	}

	/**
	 * Releases the frozen drops so they behave as normal items.
	 */
	static void publish(WorldServer world, NBTTagCompound record) {
		for (NBTTagCompound data : items(record)) {
			Entity raw = world.func_175733_a(data.func_186857_a("UUID"));
			if (raw instanceof EntityItem) {
				EntityItem item = (EntityItem) raw;
				item.func_174869_p();
				item.func_189654_d(false);
				item.func_184224_h(false);
			}
		}
	}

	@SubscribeEvent
	public static void preventWrongBlock(BlockEvent.BreakEvent event) {
		// Skips events raised while ProtectionProbe is active, events from non-server players and
		// positions that are not arms.
		if (ProtectionProbe.active() || !(event.getPlayer() instanceof EntityPlayerMP) || !(event.getWorld().func_175625_s(event.getPos()) instanceof GearTileEntity))
			return;
		EntityPlayerMP player = (EntityPlayerMP) event.getPlayer();
		Vec3d eyes = player.func_174824_e(1F);
		RayTraceResult hit = GearInteractions.trace(event.getWorld(), eyes, eyes.func_178787_e(player.func_70676_i(1F)
			.func_186678_a(player.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e())));
		// Cancels the break when the view ray hits this arm's payload, so mining a cell never
		// breaks the arm block itself.
		if (hit != null && hit.hitInfo instanceof Target && event.getPos().equals(((Target) hit.hitInfo).root))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		DIGS.remove(event.player.func_110124_au());
	}

	private ArmPayloadHarvest() {}
}
