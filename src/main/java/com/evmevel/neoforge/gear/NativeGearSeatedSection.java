/*
 * Holds one Extender section cell (its snapshot, its controller's position and its controller's
 * identity) while a Large Door takes that cell. candidate decides eligibility: a live Extender
 * section mounted on the given axis whose controller is fully retracted, idle and lists the cell
 * as an interior member, with no collision box inside the cell. capture snapshots the cell.
 * placeDoor installs a thread-local token that allowReplacement consumes once during the placement
 * callback. save and read persist the section alongside the door, and restoreTile puts the
 * section's tile back once its state has been placed again.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.neoforge.door.NativeLargeDoorBlock;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;

import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

// A retracted Extender section captured so a Large Door can be placed in its cell; a one-shot
// token allows only that placement to replace the section.
public final class NativeGearSeatedSection {

    /**
     * Per-thread token that is set only while placeDoor runs its placement and is empty otherwise.
     */
    private static final ThreadLocal<SeatWrite> SEATING = new ThreadLocal<>();

    private final NativeGearSnapshot.Cell source;
    private final BlockPos root;
    private final UUID identity;

    private static final class SeatWrite {

        final ServerLevel world;
        final BlockPos pos;
        final BlockState destination;
        /**
         * Set by the first allowReplacement, so a second write with the same position and state is
         * refused.
         */
        boolean used;

        SeatWrite(ServerLevel world, BlockPos pos,
                  BlockState destination) {
            this.world = world;
            this.pos = pos;
            this.destination = destination;
        }
    }

    private NativeGearSeatedSection(NativeGearSnapshot.Cell source, BlockPos root,
                                    UUID identity) {
        this.source = source;
        this.root = root;
        this.identity = identity;
    }

    private static NativeGearEntity candidate(Level level, BlockPos pos, Direction.Axis normal) {
        NativeGearEntity section = NativeGearFormation.at(level, pos);
        // Rejects missing or inert sections, kinds other than Extender, and mounts on another
        // axis.
        if (section == null || section.inert()
                || section.definition().kind != NativeGearDefinition.Kind.EXTENDER
                || section.mount().getAxis() != normal) {
            return null;
        }
        NativeGearEntity arm = section.controllerEntity();
        // The controller must be at progress exactly 0, must have no target, and must list the
        // cell both as an interior section and as a member.
        if (arm == null || arm.inert() || !arm.controller() || arm.progress() != 0.0
                || arm.target() || !arm.interiorSection(pos) || !arm.members().contains(pos)) {
            return null;
        }
        // These checks run only on the server, so on a client canSeat depends on the synced state
        // alone.
        if (level instanceof ServerLevel) {
            if (!arm.authority() || !arm.completeMembers()
                    || NativeGearJournal.busy(arm) || NativeRampHeldOwners.blocked(level,
                    arm.getBlockPos())) {
                return null;
            }
        }
        // The cell is deflated by 1e-7 so boxes that only touch its faces are allowed; any box
        // reaching inside rejects it.
        AABB volume = new AABB(pos).deflate(1.0E-7);
        return arm.collisionBoxes().stream().noneMatch(volume::intersects) ? arm : null;
    }

    public static boolean canSeat(Level level, BlockPos pos, Direction.Axis normal) {
        return candidate(level, pos, normal) != null;
    }

    public static NativeGearSeatedSection capture(ServerLevel level,
                                                  BlockPos pos, Direction.Axis normal) {
        NativeGearEntity arm = candidate(level, pos, normal);
        if (arm == null) {
            throw new IllegalArgumentException("Retract the Extender before placing the Large Door");
        }
        // The cell is rebuilt from the captured position, state and tile with its last flag forced
        // to true.
        NativeGearSnapshot.Cell source = NativeGearSnapshot.capture(level, pos, true);
        return new NativeGearSeatedSection(new NativeGearSnapshot.Cell(pos, source.state,
                source.tile(), true), arm.getBlockPos(), arm.identity());
    }

    static boolean seating(Level world, BlockPos pos, BlockState destination) {
        SeatWrite write = SEATING.get();
        // The world and the destination state are compared by reference, so an equal but separate
        // state object does not match.
        return write != null && write.world == world && write.pos.equals(pos)
                && write.destination == destination;
    }

    static boolean allowReplacement(Level world, BlockPos pos, BlockState destination) {
        if (!seating(world, pos, destination)) {
            return false;
        }
        SeatWrite write = SEATING.get();
        if (write.used) {
            return false;
        }
        write.used = true;
        return true;
    }

    // Runs the placement on the server thread with a single-use token for this position and state;
    // the token is cleared when the placement returns.
    public boolean placeDoor(ServerLevel level, BlockState destination,
                             BooleanSupplier placement) {
        // Refuses off-thread or nested placements, destinations that are not Large Doors, a cell
        // that changed since capture, and held positions.
        if (!level.getServer().isSameThread() || SEATING.get() != null
                || !(destination.getBlock() instanceof NativeLargeDoorBlock)
                || !NativeGearSnapshot.matches(level, source)
                || NativeRampHeldOwners.blocked(level, source.pos)) {
            return false;
        }
        SEATING.set(new SeatWrite(level, source.pos, destination));
        try {
            return placement.getAsBoolean();
        } finally {
            // The token is removed even when the placement throws, so a stale token cannot
            // authorise later writes.
            SEATING.remove();
        }
    }

    public BlockState state() {
        return source.state;
    }

    public boolean belongsTo(NativeGearEntity arm) {
        // Position and identity must both match, so a different controller rebuilt at the same
        // position is not accepted.
        return root.equals(arm.getBlockPos()) && identity.equals(arm.identity());
    }

    public void updateController(
            ServerLevel level, boolean seated) {
        NativeGearEntity arm = NativeGearFormation.at(level, root);
        if (arm != null && belongsTo(arm)) {
            arm.noteDoorSection(source.pos, seated);
        }
    }

    // Expects the saved state to be placed already; stages the saved tile against it and installs it in place.
    public void restoreTile(ServerLevel level) {
        // Compares states by reference; the saved state must already be in the world.
        if (level.getBlockState(source.pos) != source.state) {
            throw new IllegalStateException("Missing restored Extender state");
        }
        BlockEntity tile = NativeGearSnapshot.stage(level, source, true);
        // Drops any tile at the position before installing the staged one.
        level.removeBlockEntity(source.pos);
        level.setBlockEntity(tile);
        tile.setChanged();
        if (!NativeGearSnapshot.matches(level, source)) {
            throw new IllegalStateException("Restored Extender section lost its saved data");
        }
        updateController(level, false);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Root", root.asLong());
        tag.putUUID("Arm", identity);
        tag.put("Section", source.write());
        return tag;
    }

    public static NativeGearSeatedSection read(HolderLookup.Provider registries, BlockPos door,
                                               CompoundTag tag) {
        // The key set must match exactly; type id 4 is a long and 10 is a compound.
        if (!tag.getAllKeys().equals(Set.of("Root", "Arm", "Section"))
                || !tag.contains("Root", 4) || !tag.hasUUID("Arm")
                || !tag.contains("Section", 10)) {
            throw new IllegalArgumentException("Malformed seated Extender section");
        }
        BlockPos root = BlockPos.of(tag.getLong("Root"));
        NativeGearSnapshot.Cell cell = NativeGearSnapshot.read(registries,
                tag.getCompound("Section"), root);
        // The section must sit at the door, apart from its root, and stage as a non-controller
        // Extender tile owned by root with no payload and no stored sections.
        if (!cell.section || !cell.pos.equals(door) || root.equals(door)
                || !(NativeGearSnapshot.stage(registries, cell, true)
                instanceof NativeGearEntity tile)
                || tile.definition().kind != NativeGearDefinition.Kind.EXTENDER
                || tile.inert() || !root.equals(tile.owner()) || tile.controller()
                || tile.payload() != null || tile.hasStoredSections()) {
            throw new IllegalArgumentException("Invalid seated Extender section owner");
        }
        Direction direction = tile.mount();
        // The section must lie 1..6 cells ahead of its controller along the mount direction.
        int step = (door.getX() - root.getX()) * direction.getStepX()
                + (door.getY() - root.getY()) * direction.getStepY()
                + (door.getZ() - root.getZ()) * direction.getStepZ();
        // Projects the offset onto the mount direction; with the mount facing east, root x 10 and
        // door x 13 give step 3 (accepted), door x 17 gives 7, and a door behind the root gives a
        // negative step (both rejected).
        if (step < 1 || step >= 7) {
            throw new IllegalArgumentException("Seated Extender outside its column");
        }
        return new NativeGearSeatedSection(cell, root, tag.getUUID("Arm"));
    }
}
