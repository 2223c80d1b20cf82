/*
 * Adapts item stacks to ProgrammerPolicy by reducing each one to a kind code, a company id and a
 * master flag, and builds the stacks a Programmer produces. The problem methods return an empty
 * string when nothing blocks the action. programmedCopy and committedCopy throw
 * IllegalArgumentException with that message otherwise, and on success return a one-item owned
 * copy of the source.
 */
package com.evmevel.neoforge.programmer;

import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.screen.NativeChipJournal;
import com.evmevel.programmer.ProgrammerPolicy;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;

/// NeoForge adapter for exact component and validated contents policy.
public final class NativeProgrammerRules {
	private NativeProgrammerRules() {}

	/// 0 empty, 1 access card, 2 data chip, 3 anything else.
	public static int kind(ItemStack stack) {
		return stack.isEmpty()
			? 0
			: stack.is(NativeCredentialItems.ACCESS_CARD.get())
				? 1
				: stack.is(NativeCredentialItems.DATA_CHIP.get())
					? 2
					: 3;
	}

	/**
	 * Company a master stack grants, decided by the policy from its kind, company and master
	 * status.
	 */
	public static int company(ItemStack master) {
		return ProgrammerPolicy.company(
			kind(master),
			NativeCredentialItems.company(master),
			NativeChipJournal.master(master)
		);
	}

	public static boolean validSlot(int target, ItemStack stack) {
		return ProgrammerPolicy.validSlot(
			target,
			kind(stack),
			NativeCredentialItems.company(stack),
			NativeChipJournal.master(stack)
		);
	}

	public static String problem(
		ItemStack access,
		ItemStack source,
		ItemStack destination,
		NativeProgrammerDraft draft
	) {
		// An unavailable draft, or a vehicle draft on anything but a Data Chip, fails with the
		// vehicle message before the policy is asked.
		if (!draft.available()
			|| draft.vehicle() && kind(source) != 2)
			return "Vehicle programming needs a Data Chip";
		return ProgrammerPolicy.problem(
			kind(source),
			NativeCredentialItems.company(source),
			source.getCount(),
			!destination.isEmpty(),
			!access.isEmpty(),
			company(access),
			draft.journal() || draft.vehicle()
		);
	}

	/**
	 * True when the legacy data has a ForgeCaps entry that is not a compound or is a non-empty
	 * compound; an empty compound does not count.
	 */
	private static boolean opaqueCapabilities(ItemStack stack) {
		var legacy = NativeCredentialItems.legacyCredentialData(stack);
		return legacy.contains("ForgeCaps") && (
			!(legacy.get("ForgeCaps") instanceof CompoundTag capabilities)
			|| !capabilities.isEmpty()
		);
	}

	public static String copyProblem(ItemStack source, ItemStack destination) {
		// Owned inventory contents or opaque capabilities on either side block copying before the
		// kind and count rules run.
		if (NativeInventoryItems.containedOwnership(source)
			|| NativeInventoryItems.containedOwnership(destination)
			|| opaqueCapabilities(source) || opaqueCapabilities(destination))
			return "Copy cannot replace unsupported owned contents";
		return ProgrammerPolicy.copyProblem(
			kind(source),
			NativeCredentialItems.company(source),
			source.getCount(),
			kind(destination),
			NativeCredentialItems.company(destination),
			destination.getCount()
		);
	}

	public static ItemStack programmedCopy(
		ItemStack access,
		ItemStack source,
		NativeProgrammerDraft draft
	) {
		// The destination is passed as empty, so an occupied output never blocks building the
		// copy.
		var problem = problem(access, source, ItemStack.EMPTY, draft);
		if (!problem.isEmpty()) throw new IllegalArgumentException(problem);
		var result = NativeCredentialItems.ownedCopy(source);
		result.setCount(1);
		var company = company(access);
		// Vehicle drafts get only a blank vehicle record and skip the company model data and
		// journal text.
		if (draft.vehicle()) {
			NativeChipJournal.writeBlankVehicle(result);
			return result;
		}
		// A company above 0 is stored as custom model data; 0 leaves the copy's model data as
		// copied.
		if (company > 0)
			result.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(company));
		// Only Data Chips receive journal text.
		if (kind(result) == 2)
			NativeChipJournal.write(
				result,
				draft.journal(),
				draft.title(),
				draft.entries()
			);
		return result;
	}

	public static ItemStack committedCopy(ItemStack source, ItemStack destination) {
		var problem = copyProblem(source, destination);
		if (!problem.isEmpty()) throw new IllegalArgumentException(problem);
		var result = NativeCredentialItems.ownedCopy(source);
		result.setCount(1);
		return result;
	}
}
