/*
 * Turns a legacy autopilot into a module rack holding an autopilot module, both as NBT and in a
 * live server world. migrated builds the rack tag, carries over Forge data, stores a full backup
 * of the old tag and reattaches unrelated legacy keys. convert does its checks and both
 * CopyWorld.prepare calls first, then installs the rack under VehicleTransfer.atomic. On failure
 * it reinstalls the old block, falling back to a LegacyAutopilotRecovery placeholder.
 */
package com.evmevel.rack;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockModuleRack;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.copier.CopyWorld;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleTransfer;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

public final class LegacyAutopilotMigration {
	public static final String BACKUP = "RackLegacyAutopilot";

	private LegacyAutopilotMigration() {
	}

	public static NBTTagCompound migrated(NBTTagCompound old) {
		if (!"evmevel:autopilot".equals(old.func_74779_i("id"))) {
			throw new IllegalArgumentException("Not a legacy Autopilot");
		}
		// The rack takes the old x, y and z, so its saved position matches the legacy tile.
		TileEntityModuleRack rack = new TileEntityModuleRack();
		rack.func_174878_a(new BlockPos(old.func_74762_e("x"), old.func_74762_e("y"),
						old.func_74762_e("z")));
		ItemStack navigation = new ItemStack(ModItems.AUTOPILOT_MODULE);
		// The module is prepared from the old tag before it goes into slot 0. If the insert is
		// refused, the method throws instead of returning a rack without a module.
		ModuleAutopilotData.legacy(navigation, old);
		ModuleAutopilotData.settings(navigation);
		if (!rack.insertModule(0, navigation, false)) {
			throw new IllegalStateException("Cannot prepare navigation module");
		}
		NBTTagCompound result = rack.func_189515_b(new NBTTagCompound());
		result.func_74778_a("id", "evmevel:module_rack");
		if (old.func_150297_b("ForgeCaps", 10)) {
			result.func_74782_a("ForgeCaps", old.func_74781_a("ForgeCaps").func_74737_b());
		}
		if (old.func_150297_b("ForgeData", 10)) {
			result.func_74782_a("ForgeData", old.func_74781_a("ForgeData").func_74737_b());
		}
		// The whole old tag is kept under BACKUP. opaqueOwn then hides the rack's own keys, so
		// preserve adds back only legacy keys the result lacks.
		result.func_74782_a(BACKUP, old.func_74737_b());
		return new LegacyAutopilotData(opaqueOwn(old), new NBTTagCompound()).preserve(result);
	}

	public static LegacyAutopilotData preservation(NBTTagCompound saved,
					NBTTagCompound nativeAtRead) {
		return new LegacyAutopilotData(opaqueOwn(saved), nativeAtRead);
	}

	private static NBTTagCompound opaqueOwn(NBTTagCompound saved) {
		NBTTagCompound opaque = saved.func_74737_b();
		// Without removing these rack-written keys and BACKUP, LegacyAutopilotData would treat
		// them as legacy extras to carry forward.
		for (String key : new String[] {
						"Items", "RackHousing", "RackEmit", "ModuleMask", "ModuleKinds",
						"Revision", "Insert0", "Insert1", "Insert2", "Insert3", "RackEpoch",
						"RackTransmission", BACKUP
		}) opaque.func_82580_o(key);
		return opaque;
	}

	public static TileEntityModuleRack convert(TileEntityAutopilot old) {
		// Only exact TileEntityAutopilot instances in a valid server world outside a vehicle
		// transfer are converted. A null return means the conversion was skipped or deferred.
		if (old.getClass() != TileEntityAutopilot.class ||
						!(old.func_145831_w() instanceof WorldServer) || old.func_145837_r() ||
						VehicleTransfer.isMutating(old.func_145831_w())) return null;
		WorldServer world = (WorldServer) old.func_145831_w();
		BlockPos position = old.func_174877_v();
		// Requires the server thread, a loaded position, and that this tile is still the one
		// registered there.
		if (!world.func_152345_ab() || !world.func_175668_a(position, false) ||
						world.func_175625_s(position) != old) return null;
		IBlockState oldState = world.func_180495_p(position);
		if (oldState.func_177230_c() != ModBlocks.AUTOPILOT) return null;
		NBTTagCompound legacy;
		VehicleStructure before, after;
		Map<BlockPos, TileEntity> banked, placed;
		// Saving, the rack lookup, copying the facing, migration and both prepares run before the
		// atomic section. A runtime failure here is only logged.
		try {
			legacy = old.func_189515_b(new NBTTagCompound());
			Block rack = Block.func_149684_b("evmevel:module_rack");
			if (!(rack instanceof BlockModuleRack)) return null;
			IBlockState rackState = rack.func_176223_P()
							.func_177226_a((IProperty) BlockModuleRack.FACING,
											oldState.func_177229_b((IProperty) BlockVandorDirectional.FACING));
			NBTTagCompound modern = migrated(legacy);
			// Each structure is one cell at the origin, with its tile data translated by minus the
			// position.
			before = VehicleStructure.display(Collections.singletonList(
							new VehicleStructure.Cell(BlockPos.field_177992_a, oldState,
											VehicleTileData.translated(legacy, BlockPos.field_177992_a.func_177973_b(position)))));
			after = VehicleStructure.display(Collections.singletonList(
							new VehicleStructure.Cell(BlockPos.field_177992_a, rackState,
											VehicleTileData.translated(modern, BlockPos.field_177992_a.func_177973_b(position)))));
			banked = CopyWorld.prepare(world, before, position);
			placed = CopyWorld.prepare(world, after, position);
		} catch (RuntimeException preflight) {
			EvmeVel.logger.warn("Autopilot conversion preflight deferred at " + position,
							preflight);
			return null;
		}
		// The actor is read before the swap, so it can be granted to whichever tile ends up at the
		// position.
		UUID owner = WorldActionAuthorization.actorId(old);
		try (AutoCloseable ignored = VehicleTransfer.atomic(world)) {
			// Checks again inside the atomic section that nothing replaced the tile or the state
			// since the preflight.
			if (world.func_175625_s(position) != old || world.func_180495_p(position) != oldState) {
				throw new IllegalStateException("Autopilot changed before conversion");
			}
			CopyWorld.install(world, after, position, placed);
			TileEntityModuleRack converted = (TileEntityModuleRack) world.func_175625_s(position);
			WorldActionAuthorization.grant(converted, owner);
			CopyWorld.notify(world, after, position);
			return converted;
		} catch (Exception failure) {
			// The rollback reinstalls the banked before-structure and grants it the same owner.
			rollbackAfterFailure(world, position, oldState, legacy,
							() -> {
								CopyWorld.install(world, before, position, banked);
								WorldActionAuthorization.grant(
												world.func_175625_s(position), owner);
								CopyWorld.notify(world, before, position);
							}, failure);
			EvmeVel.logger.warn("Autopilot conversion deferred at " + position, failure);
			return null;
		}
	}

	public static void rollbackAfterFailure(World world, BlockPos position, IBlockState oldState,
					NBTTagCompound legacy, Runnable rollback, Exception failure) {
		// If the rollback throws, its error is attached to the original failure and a recovery
		// placeholder holding the legacy tag is installed. Any error from that is attached as
		// well, and nothing is rethrown.
		try {
			rollback.run();
		} catch (RuntimeException rollbackFailure) {
			failure.addSuppressed(rollbackFailure);
			try {
				LegacyAutopilotRecovery.install(world, position, oldState, legacy);
			} catch (RuntimeException recoveryFailure) {
				failure.addSuppressed(recoveryFailure);
			}
		}
	}
}
