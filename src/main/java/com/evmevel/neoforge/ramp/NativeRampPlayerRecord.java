/*
 * Checks and classifies a participant's saved player record against its operation. identity throws
 * when the UUID or Dimension doesn't match, and classify turns that result and the saved Pos into
 * a State with a readable reason. The order of the tests decides ties: missing, then wrong
 * identity, then equal to the pre-operation record, then at from, then at to.
 */
package com.evmevel.neoforge.ramp;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

/**
 * Where a participant's saved player record stands relative to a ramp operation: at its original
 * place (ORIGINAL), at the ramp's endpoint (TRANSFERRED), without a record (MISSING), or belonging
 * to someone or somewhere else, or elsewhere altogether (FOREIGN).
 */
final class NativeRampPlayerRecord {
    enum State { ORIGINAL, TRANSFERRED, MISSING, FOREIGN }

    record Result(State state, String reason) {
    }

    /** Positions within this distance count as the same endpoint. */
    private static final double TOLERANCE = 1.0E-6;

    private NativeRampPlayerRecord() {
    }

    /** Refuses a record that is not this player's or not in this dimension. */
    static void identity(CompoundTag record, UUID player, String dimension) {
        if (!record.hasUUID("UUID") || !record.getUUID("UUID").equals(player)) {
            throw new IllegalArgumentException("Saved Ramp player identity changed");
        }
        if (!record.getString("Dimension").equals(dimension)) {
            throw new IllegalArgumentException("Saved Ramp player dimension changed");
        }
    }

    /**
     * Classifies the current record. When the record from before the operation is known, a record
     * equal to it is ORIGINAL whatever its position.
     */
    static Result classify(Optional<CompoundTag> current, Optional<CompoundTag> before,
            NativeRampActorIntent.Participant actor, String dimension) {
        if (current.isEmpty()) return new Result(State.MISSING, "no saved record");
        CompoundTag record = current.get();
        try {
            identity(record, actor.id(), dimension);
        } catch (IllegalArgumentException foreign) {
            return new Result(State.FOREIGN, foreign.getMessage());
        }
        if (before.isPresent() && before.get().equals(record)) return new Result(State.ORIGINAL, "unchanged");
        Vec3 position = position(record);
        // A record without a three-element Pos list can't be placed at either endpoint, so it
        // counts as FOREIGN.
        if (position == null) return new Result(State.FOREIGN, "no saved position");
        // from is tested before to, so if the two endpoints lie within TOLERANCE of each other, a
        // record there reads as ORIGINAL.
        if (near(position, actor.from())) return new Result(State.ORIGINAL, "at the original position");
        if (near(position, actor.to())) return new Result(State.TRANSFERRED, "at the ramp endpoint");
        return new Result(State.FOREIGN, "saved at " + position);
    }

    static Vec3 position(CompoundTag record) {
        if (!record.contains("Pos", Tag.TAG_LIST)) return null;
        // Asking for doubles gives an empty list when Pos holds another element type, which the
        // size check then rejects.
        ListTag pos = record.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() != 3) return null;
        return new Vec3(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
    }

    private static boolean near(Vec3 a, Vec3 b) {
        // Each axis is compared on its own: offsets of 5e-7 on all three axes still match, while
        // 2e-6 on any one axis does not.
        return Math.abs(a.x - b.x) <= TOLERANCE && Math.abs(a.y - b.y) <= TOLERANCE && Math.abs(a.z - b.z) <= TOLERANCE;
    }
}
