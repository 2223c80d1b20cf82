/*
 * Turns a ramp's settings and capture plan into a versioned compound tag, and rebuilds them only
 * from a tag that passes strict checks. read checks each field's type and range and matches each
 * stored position against a caller-supplied map of block states. It then recomputes the plan's
 * extent from those positions and requires that write on the rebuilt values reproduces the input
 * exactly. Both sides enforce the same budgets, so a record write accepts also passes read's
 * limits.
 */
package com.evmevel.neoforge.ramp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

final class NativeRampAssemblyRecord {
	/**
	 * Result of read: the decoded settings together with a plan whose sources carry the states
	 * taken from the caller's map.
	 */
	record Saved(NativeRampSettings settings, NativeRampCapture.Plan capture) { }

	private NativeRampAssemblyRecord() { }

	/**
	 * Throws IllegalArgumentException instead of returning a tag when the plan has no sources,
	 * more than 128 sources, more than 32,768 boxes in total, or encodes to more than 2,097,152
	 * bytes. Each box is stored as six doubles in min-then-max order.
	 */
	static CompoundTag write(NativeRampSettings settings, NativeRampCapture.Plan plan) {
		CompoundTag output = new CompoundTag();
		output.putInt("Schema", 1);
		CompoundTag choices = new CompoundTag();
		settings.writeChoices(choices);
		output.put("Choices", choices);
		output.putInt("Facing", plan.facing().get3DDataValue());
		output.putInt("Minimum", plan.minimumAlong());
		output.putInt("Length", plan.length());
		output.putInt("SourceY", plan.sourceY());
		output.putDouble("Low", plan.low());
		output.putDouble("High", plan.high());
		ListTag sources = new ListTag();
		long shapes = 0;
		for (NativeRampCapture.Source source : plan.sources()) {
			CompoundTag entry = new CompoundTag();
			entry.putIntArray("Position", new int[] { source.position().getX(), source.position().getY(), source.position().getZ() });
			ListTag compiled = new ListTag();
			for (AABB box : source.shapes()) {
				ListTag coordinates = new ListTag();
				for (double value : new double[] { box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ })
					coordinates.add(DoubleTag.valueOf(value));
				compiled.add(coordinates);
				// The pre-increment counts this box before the comparison, so the 32,769th box
				// across all sources is the first to fail.
				if (++shapes > 32_768L) throw new IllegalArgumentException("Ramp recipe shape budget");
			}
			entry.put("Shapes", compiled);
			sources.add(entry);
		}
		output.put("Sources", sources);
		if (sources.isEmpty() || sources.size() > 128 || output.sizeInBytes() > 2_097_152) throw new IllegalArgumentException("Ramp recipe record budget");
		return output;
	}

	/**
	 * Every failure throws IllegalArgumentException, so nothing is partly returned. Each stored
	 * position must be a key of trustedStates and lie within 64 blocks of rootPosition on every
	 * axis.
	 */
	static Saved read(CompoundTag input, BlockPos rootPosition, Map<BlockPos, BlockState> trustedStates) {
		if (!input.contains("Schema", Tag.TAG_INT) || input.getInt("Schema") != 1
				|| !input.contains("Choices", Tag.TAG_COMPOUND) || input.sizeInBytes() > 2_097_152)
			throw new IllegalArgumentException("Unknown Ramp recipe record");
		CompoundTag storedChoices = input.getCompound("Choices");
		NativeRampSettings settings = NativeRampSettings.read(storedChoices);
		CompoundTag canonicalChoices = new CompoundTag();
		settings.writeChoices(canonicalChoices);
		// Settings are written again and compared with the stored tag, so choices that reading
		// would normalize or drop are rejected instead of accepted in another form.
		if (!canonicalChoices.equals(storedChoices)) throw new IllegalArgumentException("Noncanonical Ramp recipe choices");
		for (String key : new String[] { "Facing", "Minimum", "Length", "SourceY" })
			if (!input.contains(key, Tag.TAG_INT)) throw new IllegalArgumentException("Ramp recipe integer");
		for (String key : new String[] { "Low", "High" })
			if (!input.contains(key, Tag.TAG_DOUBLE)) throw new IllegalArgumentException("Ramp recipe boundary");
		int facingValue = input.getInt("Facing"), length = input.getInt("Length");
		double low = input.getDouble("Low"), upper = input.getDouble("High");
		// Facing values 2 to 5 are the four horizontal directions. Low and high bound a fraction
		// of one block: low 0.25 with high 0.75 passes, while low 0.5 with high 0.5 fails.
		if (facingValue < 2 || facingValue > 5 || length < 1 || length > 128 || !Double.isFinite(low)
				|| !Double.isFinite(upper) || low < 0 || upper > 1 || low >= upper)
			throw new IllegalArgumentException("Ramp recipe dimensions");
		if (!input.contains("Sources", Tag.TAG_LIST)) throw new IllegalArgumentException("Ramp recipe sources");
		// getList returns an empty list when the elements are not compounds, so a wrongly typed
		// list fails the emptiness check and the cast below cannot fail.
		ListTag encodedSources = input.getList("Sources", Tag.TAG_COMPOUND);
		if (encodedSources.isEmpty() || encodedSources.size() > 128) throw new IllegalArgumentException("Ramp recipe source budget");
		List<NativeRampCapture.Source> sources = new ArrayList<>();
		HashSet<BlockPos> named = new HashSet<>();
		int totalShapes = 0;
		for (Tag raw : encodedSources) {
			CompoundTag entry = (CompoundTag) raw;
			if (!entry.contains("Position", Tag.TAG_INT_ARRAY) || entry.getIntArray("Position").length != 3
					|| !entry.contains("Shapes", Tag.TAG_LIST))
				throw new IllegalArgumentException("Ramp recipe source fields");
			int[] coordinates = entry.getIntArray("Position");
			BlockPos position = new BlockPos(coordinates[0], coordinates[1], coordinates[2]);
			// The state comes from the caller's map, never from the record. The long casts keep
			// the distance subtraction from overflowing near the int limits.
			BlockState state = trustedStates.get(position);
			if (state == null || !named.add(position) || Math.abs((long) position.getX() - rootPosition.getX()) > 64L
					|| Math.abs((long) position.getY() - rootPosition.getY()) > 64L
					|| Math.abs((long) position.getZ() - rootPosition.getZ()) > 64L)
				throw new IllegalArgumentException("Ramp recipe source identity");
			List<AABB> shapes = new ArrayList<>();
			ListTag encodedShapes = entry.getList("Shapes", Tag.TAG_LIST);
			if (encodedShapes.isEmpty() || encodedShapes.size() > 256) throw new IllegalArgumentException("Ramp recipe shape count");
			for (Tag shapeRaw : encodedShapes) {
				// Each source holds 1 to 256 boxes, and the running total across sources keeps the
				// same 32,768 limit as write.
				if (!(shapeRaw instanceof ListTag numbers) || numbers.getElementType() != Tag.TAG_DOUBLE
						|| numbers.size() != 6 || ++totalShapes > 32_768) throw new IllegalArgumentException("Ramp recipe coordinates");
				double[] c = new double[6];
				for (int index = 0; index < c.length; ++index) {
					c[index] = numbers.getDouble(index);
					if (!Double.isFinite(c[index]) || c[index] < 0.0 || c[index] > 1.0)
						throw new IllegalArgumentException("Ramp recipe coordinate bounds");
				}
				// Equal min and max on any axis counts as an empty box.
				if (c[0] >= c[3] || c[1] >= c[4] || c[2] >= c[5]) throw new IllegalArgumentException("Ramp recipe empty shape");
				shapes.add(new AABB(c[0], c[1], c[2], c[3], c[4], c[5]));
			}
			sources.add(new NativeRampCapture.Source(position, state, shapes));
		}
		// Together with the per-entry lookup, this rejects a record that omits any block in the
		// map.
		if (!named.equals(trustedStates.keySet())) throw new IllegalArgumentException("Ramp recipe source set");
		int minimum = Integer.MAX_VALUE, maximum = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
		Direction facing = Direction.from3DDataValue(facingValue);
		for (NativeRampCapture.Source source : sources) {
			BlockPos p = source.position();
			// The along coordinate is Y in a vertical non-moat layout; otherwise it is the
			// position projected on the facing. For east (step X 1) with sources at X 10, 11 and
			// 12, minimum is 10 and length is 3. For north (step Z -1) at Z 5 to 7, the range is
			// -7 to -5.
			int along = settings.verticalLayout() && !settings.moat() ? p.getY()
					: p.getX() * facing.getStepX() + p.getZ() * facing.getStepZ();
			minimum = Math.min(minimum, along); maximum = Math.max(maximum, along);
			minY = Math.min(minY, p.getY()); maxY = Math.max(maxY, p.getY());
		}
		// In moat mode the length is the Y span rather than the along span. SourceY is the along
		// minimum in a vertical non-moat layout and the lowest Y otherwise.
		if (input.getInt("Minimum") != minimum
				|| length != (settings.moat() ? maxY - minY + 1 : maximum - minimum + 1)
				|| input.getInt("SourceY") != (settings.verticalLayout() && !settings.moat() ? minimum : minY))
			throw new IllegalArgumentException("Ramp recipe extent mismatch");
		NativeRampCapture.Plan plan = new NativeRampCapture.Plan(sources, Direction.from3DDataValue(facingValue),
				input.getInt("Minimum"), length, input.getInt("SourceY"), low, upper);
		// Re-encoding must reproduce the record exactly, so unknown extra fields are rejected.
		if (!write(settings, plan).equals(input)) throw new IllegalArgumentException("Unknown Ramp recipe fields");
		return new Saved(settings, plan);
	}
}
