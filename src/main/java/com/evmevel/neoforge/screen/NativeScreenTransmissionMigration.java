/*
 * Wraps `NativeTransmissionMigration.Result`, so screen code receives the same `installable`,
 * `install` and `unchanged` answers through its own type, and `read` delegates parsing.
 * `referenceProjection` stays package-private, reachable only from this package.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.redstone.NativeTransmissionMigration;

import net.minecraft.nbt.CompoundTag;

/** Screen-side view of a redstone transmission migration. */
public final class NativeScreenTransmissionMigration {

	private NativeScreenTransmissionMigration() {
	}

	public static final class Result {

		private final NativeTransmissionMigration.Result value;

		private Result(NativeTransmissionMigration.Result value) {
			this.value = value;
		}

		public boolean installable() {
			return value.installable();
		}

		public CompoundTag install() {
			return value.install();
		}

		public CompoundTag unchanged() {
			return value.unchanged();
		}

		CompoundTag referenceProjection() {
			return value.referenceProjection();
		}
	}

	public static Result read(CompoundTag source) {
		return new Result(NativeTransmissionMigration.read(source));
	}
}
