/*
 * Checks the NBT compound that holds retained Taxi arm state, and makes a rotated copy of it.
 * `validate` allows only a fixed set of keys and enforces numeric ranges. In phase 1 it also
 * requires sections whose cells match Amount and Height. In every other phase, sections are not
 * allowed. `rotate` validates first and then rotates only the Sections of a copy.
 */
package com.evmevel.gear;

import com.evmevel.gear.core.GearTopology;
import com.evmevel.vehicle.VehicleStructure;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

/** Strict validation and rotation of retained Taxi arm state. */
public final class GearTaxiState {
	/**
	 * Section tile data must not contain this key, so a retained section cannot hold Taxi state of
	 * its own.
	 */
	public static final String KEY = "TaxiArm";

	private GearTaxiState() {}

	/**
	 * Only wheel and track feet qualify.
	 */
	public static boolean supportsFoot(GearTopology.FootKind kind) {
		return kind == GearTopology.FootKind.WHEEL || kind == GearTopology.FootKind.TRACK;
	}

	public static void validate(NBTTagCompound state) {
		for (String key : state.func_150296_c()) {
			if (!Arrays.asList("Schema", "Phase", "Height", "Amount", "Level", "Expand", "Sections", "Settle").contains(key)) {
				throw new IllegalArgumentException("Unknown Taxi arm recovery field");
			}
		}
		// Tag type 10 is a compound, so section keys are checked only when Sections is a compound.
		if (state.func_150297_b("Sections", 10)) {
			for (String key : state.func_74775_l("Sections").func_150296_c()) {
				if (!key.equals("Offset") && !key.equals("Blocks")) {
					throw new IllegalArgumentException("Unknown retained arm section field");
				}
			}
		}
		int settling = state.func_74762_e("Settle");
		if (settling < 0 || settling > 12) {
			throw new IllegalArgumentException("Invalid Taxi arm visual settling interval");
		}
		// Missing keys read as 0, so a compound without Schema fails. Height must be 2 to 8,
		// Amount must be 1 to Height - 1, and Level must be finite and lie in [0, Amount].
		int phase = state.func_74762_e("Phase");
		int amount = state.func_74762_e("Amount");
		int height = state.func_74762_e("Height");
		double level = state.func_74769_h("Level");
		if (state.func_74762_e("Schema") != 1
				|| phase < 0 || phase > 2 || amount < 1 || height < 2
				|| height > 8 || amount >= height || !Double.isFinite(level) || level < 0.0D || level > amount) {
			throw new IllegalArgumentException("Invalid retained Taxi arm state");
		}
		// Phase 1 needs Level equal to Amount within 1e-7, exactly Amount cells, and each cell at
		// x = z = 0 with y in (-Height, -(Height - Amount)]. For example, Height 5 and Amount 2
		// allow y = -4 or -3.
		if (phase == 1) {
			if (Math.abs(level - amount) > 0.0000001D || !state.func_150297_b("Sections", 10)) {
				throw new IllegalArgumentException("Incomplete retained Taxi arm sections");
			}
			List<VehicleStructure.Cell> cells = ArmStoredSections.retained(state.func_74775_l("Sections"));
			if (cells.size() != amount) {
				throw new IllegalArgumentException("Wrong retained Taxi arm material count");
			}
			for (VehicleStructure.Cell cell : cells) {
				if (cell.pos.func_177958_n() != 0 || cell.pos.func_177952_p() != 0 || cell.pos.func_177956_o() > -(height - amount)
						|| cell.pos.func_177956_o() <= -height || cell.tileData().func_74764_b(KEY)) {
					throw new IllegalArgumentException("Invalid retained Taxi arm section position");
				}
			}
		} else if (state.func_74764_b("Sections")) {
			throw new IllegalArgumentException("Taxi arm sections have two owners");
		}
	}

	public static NBTTagCompound rotate(NBTTagCompound state, int turns, World parent) {
		validate(state);
		// Rotation is applied to a copy of the state.
		NBTTagCompound copy = state.func_74737_b();
		if (copy.func_150297_b("Sections", 10)) {
			copy.func_74782_a("Sections", ArmStoredSections.rotate(copy.func_74775_l("Sections"), turns, parent));
		}
		return copy;
	}
}
