/*
 * A placeholder tile that keeps a legacy autopilot's saved tag and writes it back unchanged on
 * save. install writes the block state straight into the chunk section and swaps this tile into
 * the chunk's tile map, invalidating the previous tile, then registers it with the world. Errors
 * are collected rather than stopping the sequence, so the placeholder is in the chunk before one
 * combined exception is thrown.
 */
package com.evmevel.rack;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;
import net.minecraftforge.common.capabilities.Capability;

public final class LegacyAutopilotRecovery extends TileEntity {
	private final NBTTagCompound original;

	public LegacyAutopilotRecovery(NBTTagCompound blueprint) {
		if (!"evmevel:autopilot".equals(blueprint.func_74779_i("id"))) {
			throw new IllegalArgumentException("Not an Autopilot recovery owner");
		}
		original = blueprint.func_74737_b();
		func_174878_a(new BlockPos(blueprint.func_74762_e("x"), blueprint.func_74762_e("y"),
						blueprint.func_74762_e("z")));
	}

	@Override
	public NBTTagCompound func_189515_b(NBTTagCompound compound) {
		// Merges a copy of the stored tag, so the saved id, position and other keys are the legacy
		// ones.
		compound.func_179237_a(original.func_74737_b());
		return compound;
	}

	@Override
	public NBTTagCompound func_189517_E_() {
		// Client updates carry only the legacy id and the current position, never the stored data.
		NBTTagCompound update = new NBTTagCompound();
		update.func_74778_a("id", "evmevel:autopilot");
		update.func_74768_a("x", field_174879_c.func_177958_n());
		update.func_74768_a("y", field_174879_c.func_177956_o());
		update.func_74768_a("z", field_174879_c.func_177952_p());
		return update;
	}

	@Override
	public boolean hasCapability(Capability<?> capability, EnumFacing facing) {
		// Reports no capabilities for any side.
		return false;
	}

	@Override
	public <T> T getCapability(Capability<T> capability, EnumFacing facing) {
		return null;
	}

	public static LegacyAutopilotRecovery install(World world, BlockPos position,
					IBlockState state, NBTTagCompound blueprint) {
		// Refuses a client world, an unloaded position, or a y outside 0..255, because the section
		// index below must fall in 0..15.
		if (world.field_72995_K || !world.func_175668_a(position, false) ||
						position.func_177956_o() < 0 || position.func_177956_o() >= 256) {
			throw new IllegalStateException("Autopilot recovery chunk unavailable");
		}
		LegacyAutopilotRecovery recovery = new LegacyAutopilotRecovery(blueprint);
		recovery.func_145834_a(world);
		recovery.func_174878_a(position);
		Chunk chunk = world.func_175726_f(position);
		ExtendedBlockStorage[] sections = chunk.func_76587_i();
		// y 70 gives section 4. An empty section is replaced by a new one based at y 64, with sky
		// light set by the world provider.
		int index = position.func_177956_o() >> 4;
		if (sections[index] == Chunk.field_186036_a) {
			sections[index] = new ExtendedBlockStorage(index << 4, world.field_73011_w.func_191066_m());
		}
		sections[index].func_177484_a(position.func_177958_n() & 15, position.func_177956_o() & 15,
						position.func_177952_p() & 15, state);
		chunk.func_76630_e();
		RuntimeException failure = null;
		// The previous tile is read from the chunk map before the world removal call, so it is
		// still invalidated and dropped from both world tile lists even if that call throws.
		TileEntity previous = chunk.func_177434_r().get(position);
		try {
			world.func_175713_t(position);
		} catch (RuntimeException error) {
			failure = error;
		}
		if (previous != null && previous != recovery) {
			try {
				previous.func_145843_s();
			} catch (RuntimeException error) {
				if (failure == null) failure = error;
				else failure.addSuppressed(error);
			} finally {
				world.field_147482_g.remove(previous);
				world.field_175730_i.remove(previous);
			}
		}
		// Validating and mapping the placeholder at the immutable position both before and after
		// registration keeps it in the chunk even if registration throws or maps another tile.
		recovery.func_145829_t();
		chunk.func_177434_r().put(position.func_185334_h(), recovery);
		chunk.func_76630_e();
		try {
			world.func_175690_a(position, recovery);
			if (world.func_175625_s(position) != recovery) {
				throw new IllegalStateException("Autopilot recovery installation refused");
			}
		} catch (RuntimeException error) {
			if (failure == null) failure = error;
			else failure.addSuppressed(error);
		} finally {
			recovery.func_145829_t();
			chunk.func_177434_r().put(position.func_185334_h(), recovery);
			chunk.func_76630_e();
		}
		// A collected error is rethrown only once the placeholder is in place.
		if (failure != null) {
			throw new IllegalStateException(
							"Autopilot recovery retained in its loaded chunk", failure);
		}
		return recovery;
	}
}
