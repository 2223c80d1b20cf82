/*
 * Keeps one immutable Publication per ramp part cell, holding the part data together with its
 * render geometry, optional belt geometry, collision shape and world-space boxes, all derived in a
 * single build call. A detached part is set up with preparePublication and then stagePublication.
 * Once it sits in a loaded chunk on the server thread, installPart, replacePublication and prepare
 * swap the volatile reference whole, so a reader always gets one consistent snapshot. Saves and
 * update packets carry the revision, the observation tick and the data projected to that tick.
 * Loads drop a client update whose revision or tick would go backwards for the same operation, and
 * any malformed tag clears the publication.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.NativeVoxelShapes;
import com.evmevel.ramp.RampBeltPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Server+client presentation mirror for one generated journal-backed Ramp residency part. */
public class NativeRampPartEntity extends NativeRampJournalPart {
	/**
	 * One atomic render/collision publication. Collision shapes and render geometry always describe
	 * the same observation of the same checked part data.
	 */
	public record Publication(
			NativeRampPartData data,
			NativeRampGeometry.Snapshot geometry,
			NativeRampBeltGeometry.Snapshot beltGeometry,
			double pose,
			VoxelShape collisionShape,
			List<AABB> worldBoxes,
			long revision,
			long observationTick,
			boolean stationaryTop) {
		/**
		 * The boxes are copied into an unmodifiable list, so the ArrayList that build fills cannot
		 * change a snapshot after it is published.
		 */
		public Publication {
			worldBoxes = List.copyOf(worldBoxes);
		}
	}

	/** Maximum retained size in bytes of one publication, including its collision shape (4 MiB). */
	private static final int SHAPE_BUDGET = 4 * 1024 * 1024;

	/**
	 * This field is only ever replaced, never mutated. Readers copy it into a local first, so
	 * every field they use comes from the same publication.
	 */
	private volatile Publication publication;

	public NativeRampPartEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
		super(type, pos, state);
		getPersistentData();
	}

	/**
	 * This only works on a part that is not yet in a level. When the block state has a facing
	 * property, it must match the spec. The publication is built at the data's observed pose and
	 * belt distance.
	 */
	final Publication preparePublication(final NativeRampPartData data, final long revision, final long tick) {
		if (level != null) {
			throw new IllegalStateException("Ramp staging requires a detached part");
		}
		if (getBlockState().hasProperty(NativeRampPartBlock.FACING)
				&& getBlockState().getValue(NativeRampPartBlock.FACING) != data.spec().facing()) {
			throw new IllegalArgumentException("Ramp staged facing");
		}
		return build(data, data.motion().observed(), data.belt().observed(), revision, tick);
	}

	/**
	 * This is a one-shot setup. It refuses a part that is already in a level, removed, owned,
	 * published, or no longer live. The owner must lie within 64 blocks on each axis. The axes are
	 * subtracted as long values, so the difference cannot overflow: an owner at x=100 with the
	 * cell at x=36 gives 64 and is accepted, while x=35 gives 65 and is refused.
	 */
	final void stagePublication(final UUID operationId, final BlockPos owner, final Publication prepared) {
		if (level != null || isRemoved() || ownershipKnown() || publication != null || !NativeRampPartEnvelope.live(this)) {
			throw new IllegalStateException("Ramp part already initialized");
		}
		if (!Objects.requireNonNull(prepared).data.spec().cell().equals(worldPosition)
				|| owner == null
				|| Math.abs((long) owner.getX() - worldPosition.getX()) > 64
				|| Math.abs((long) owner.getY() - worldPosition.getY()) > 64
				|| Math.abs((long) owner.getZ() - worldPosition.getZ()) > 64) {
			throw new IllegalArgumentException("Ramp staged owner/cell");
		}
		install(operationId, owner);
		publication = prepared;
	}

	@Override
	public final boolean ownershipKnown() {
		// Ownership counts only while the envelope stays live. On the server, adding a foreign
		// component, an attachment or persistent data makes the part report as unowned, which
		// hides physicalBounds and the update projection.
		return super.ownershipKnown() && NativeRampPartEnvelope.live(this);
	}

	public final Publication publication() {
		return publication;
	}

	/**
	 * A negative revision is always refused. Otherwise the observation is accepted if nothing is
	 * published or the operation differs. For the same operation, a higher revision wins, and an
	 * equal revision needs a tick no earlier than the last one. With revision 3 at tick 100:
	 * revision 3 at tick 99 is refused, revision 3 at tick 100 is accepted, and revision 4 at tick
	 * 0 is accepted.
	 */
	public final boolean acceptsObservation(final UUID operationId, final long revision, final long observationTick) {
		final Publication previous = publication;
		return revision >= 0L && (previous == null || !Objects.equals(operationId, operationId())
				|| revision > previous.revision
				|| revision == previous.revision && observationTick >= previous.observationTick);
	}

	public final NativeRampPartData data() {
		final Publication value = publication;
		return value == null ? null : value.data;
	}

	/**
	 * Passing a null top makes the static build work out stationaryTop from the spec and belt
	 * mode.
	 */
	private Publication build(
			final NativeRampPartData data, final double pose, final double beltDistance, final long revision, final long observationTick) {
		return build(data, pose, beltDistance, revision, observationTick, null);
	}

	private Publication build(
			final NativeRampPartData data, final double pose, final double beltDistance, final long revision, final long observationTick, final Boolean top) {
		return build(worldPosition, data, pose, beltDistance, revision, observationTick, top);
	}

	/**
	 * This is the entity-free variant of preparePublication for a position and block state. It
	 * applies the same facing check and the same observed pose and belt distance.
	 */
	static Publication prepareValue(
			final BlockPos position,
			final BlockState state,
			final NativeRampPartData data,
			final long revision,
			final long observationTick) {
		if (state.hasProperty(NativeRampPartBlock.FACING) && state.getValue(NativeRampPartBlock.FACING) != data.spec().facing()) {
			throw new IllegalArgumentException("Ramp staged facing");
		}
		return build(position, data, data.motion().observed(), data.belt().observed(), revision, observationTick, null);
	}

	/**
	 * Every condition below must hold before the swap: the part is installed on the server, owned
	 * by this operation and root, still live, allowed to mutate by the held-owner check, and the
	 * publication is for this same cell.
	 */
	final void replacePublication(final UUID operationId, final BlockPos owner, final Publication prepared) {
		if (!installed() || level.isClientSide || !belongs(operationId, owner)
				|| !NativeRampPartEnvelope.live(this)
				|| !NativeRampHeldOwners.mutationAllows((ServerLevel) level, operationId, owner, worldPosition)
				|| !prepared.data().spec().cell().equals(worldPosition)) {
			throw new IllegalStateException("Ramp retained owner changed");
		}
		publication = prepared;
	}

	/**
	 * Any failed check throws before a Publication exists, so callers keep their previous
	 * publication.
	 */
	private static Publication build(
			final BlockPos position, final NativeRampPartData data, final double pose, final double beltDistance, final long revision, final long observationTick, final Boolean top) {
		if (revision < 0L) {
			throw new IllegalArgumentException("Ramp publication revision");
		}
		if (!data.spec().cell().equals(position)) {
			throw new IllegalArgumentException("Ramp part cell identity");
		}
		// Belt geometry is built only when the policy reports the belt as deployed. In that case,
		// the ramp geometry is taken from the belt snapshot instead of being recomputed from the
		// pose.
		final NativeRampBeltGeometry.Snapshot belt = RampBeltPolicy.deployed(data.belt().mode(), data.motion().moving(), pose)
				? NativeRampBeltGeometry.snapshot(data.spec(), beltDistance) : null;
		final NativeRampGeometry.Snapshot geometry = belt == null
				? NativeRampGeometry.snapshot(data.spec(), pose) : belt.geometry();
		final List<AABB> local = new ArrayList<>(geometry.pieces().size());
		final List<AABB> world = new ArrayList<>(geometry.pieces().size());
		// Every piece must stay inside the unit cell. A maxY of 1.0 passes, while 1.0001 throws.
		// World boxes are the same boxes offset by the block position.
		for (final NativeRampGeometry.Piece piece : geometry.pieces()) {
			final AABB box = piece.box();
			if (box.minX < 0.0 || box.minY < 0.0 || box.minZ < 0.0
					|| box.maxX > 1.0 || box.maxY > 1.0 || box.maxZ > 1.0) {
				throw new IllegalArgumentException("Ramp part escaped reserved cell");
			}
			local.add(box);
			world.add(box.move(position));
		}
		final VoxelShape shape = NativeVoxelShapes.union(local, SHAPE_BUDGET, 1.0e-8);
		// When a belt exists, its retained bytes are counted in place of the plain geometry's. The
		// shape cost is then added, and the total must fit the 4 MiB budget.
		final long retained = (belt == null ? geometry.retainedBytes() : belt.retainedBytes())
				+ NativeVoxelShapes.retainedCost(shape, local.size());
		if (retained > SHAPE_BUDGET) {
			throw new IllegalArgumentException("Ramp part publication budget");
		}
		return new Publication(data, geometry, belt, pose, shape, world, revision, observationTick,
				top == null ? NativeRampPartSupport.stationaryTop(data.spec(), data.belt().mode()) : top);
	}

	/**
	 * This is true only while the part is in a level and not removed. On a server, the call must
	 * also come from the server's own thread. Finally, the loaded chunk (block coordinates shifted
	 * right by 4) must map this position to this exact instance, so a replaced or unloaded entity
	 * fails.
	 */
	private boolean installed() {
		if (level == null || isRemoved()) {
			return false;
		}
		if (level instanceof final ServerLevel server && !server.getServer().isSameThread()) {
			return false;
		}
		final LevelChunk chunk = level.getChunkSource().getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
		return chunk != null && chunk.getBlockEntities().get(worldPosition) == this;
	}

	/**
	 * The next revision starts at 0 when nothing is published or the operation and root differ.
	 * Otherwise it is the previous revision plus one, so 7 becomes 8. addExact throws rather than
	 * wrapping at Long.MAX_VALUE.
	 */
	final void installPart(final UUID operationId, final BlockPos owner, final NativeRampPartData data) {
		final Publication previous = publication;
		installPart(operationId, owner, data, previous == null || !belongs(operationId, owner)
				? 0L : Math.addExact(previous.revision, 1L));
	}

	final void installPart(
			final UUID operationId, final BlockPos owner, final NativeRampPartData data, final long revision) {
		if (!installed() || level.isClientSide) {
			throw new IllegalStateException("Ramp part installation thread/identity");
		}
		// This applies the same 64-block owner bound as stagePublication.
		if (owner == null || Math.abs((long) owner.getX() - worldPosition.getX()) > 64
				|| Math.abs((long) owner.getY() - worldPosition.getY()) > 64
				|| Math.abs((long) owner.getZ() - worldPosition.getZ()) > 64) {
			throw new IllegalArgumentException("Ramp owner bounds");
		}
		final Publication previous = publication;
		if (previous != null && belongs(operationId, owner) && revision <= previous.revision) {
			throw new IllegalArgumentException("Ramp control revision must advance");
		}
		// The publication is built before install, so a build failure leaves both the ownership
		// and the old publication untouched. The current game time becomes the observation tick.
		final Publication next = build(data, data.motion().observed(), data.belt().observed(), revision, level.getGameTime());
		install(operationId, owner);
		publication = next;
		setChanged();
	}

	/**
	 * Recomputes the publication for a tick while keeping its revision and stationaryTop. A
	 * running belt's distance is extrapolated linearly: stored distance 2, start tick 100 and
	 * velocity 0.05 at tick 120 gives 2 + 20 × 0.05 = 3.0.
	 */
	public final void prepare(final long tick) {
		if (!installed() || level.isClientSide || !ownershipKnown()) {
			return;
		}
		final Publication previous = publication;
		if (previous == null) {
			return;
		}
		final NativeRampPartData data = previous.data;
		final double pose = data.motion().pose(tick, 0.0F);
		double beltDistance = data.belt().distance();
		if (data.belt().running()) {
			beltDistance += ((double) tick - data.belt().tick()) * data.belt().velocity(data.spec());
		}
		// The values are compared exactly. Without belt geometry only the pose matters, and an
		// unchanged state skips the rebuild and keeps the old observation tick.
		if (pose == previous.pose && (previous.beltGeometry == null || beltDistance == previous.beltGeometry.distance())) {
			return;
		}
		publication = build(data, pose, beltDistance, previous.revision, tick, previous.stationaryTop);
	}

	@Override
	public List<AABB> physicalBounds() {
		final Publication value = publication;
		return ownershipKnown() && value != null ? value.worldBoxes : null;
	}

	@Override
	protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
		// The untouched copy is kept so that refuseSnapshot receives the tag as it arrived.
		final CompoundTag original = tag.copy();
		try {
			final long revision = number(tag, "NativeRampPublicationRevision");
			final long observationTick = number(tag, "NativeRampObservationTick");
			final Publication previous = publication;
			// Only a client with a current publication, and a tag that carries an operation,
			// ignores an older observation. That publication is then left as it is.
			final boolean staleClient = level != null && level.isClientSide && previous != null
					&& tag.hasUUID("Operation") && !acceptsObservation(tag.getUUID("Operation"), revision, observationTick);
			if (staleClient) {
				return;
			}
			NativeRampPartEnvelope.require(tag);
			if (!tag.contains("NativeRampPartData", Tag.TAG_COMPOUND)) {
				throw new IllegalArgumentException("Missing Ramp part body");
			}
			final NativeRampPartData data = NativeRampPartData.read(
					tag.getCompound("NativeRampPartData"), worldPosition, registries);
			// The publication is built before the superclass loads ownership. Any throw from that
			// point onward, including an unknown owner, lands in the catch block below.
			final Publication next = build(data, data.motion().observed(), data.belt().observed(), revision, observationTick);
			super.loadAdditional(tag, registries);
			if (!super.ownershipKnown()) {
				throw new IllegalArgumentException("Unknown Ramp part owner");
			}
			publication = next;
		} catch (final RuntimeException malformed) {
			publication = null;
			refuseSnapshot(original);
		}
	}

	/**
	 * An absent key reads as 0. A key that is present but not a long throws, which refuses the
	 * whole tag.
	 */
	private static long number(final CompoundTag tag, final String key) {
		if (!tag.contains(key)) {
			return 0L;
		}
		if (!tag.contains(key, Tag.TAG_LONG)) {
			throw new IllegalArgumentException("Ramp observation field type");
		}
		return tag.getLong(key);
	}

	/**
	 * Projects the data to the given tick. For a non-zero belt mode, the extrapolated distance
	 * goes into the belt's last field, while the stored distance and start tick stay as they are.
	 */
	private static NativeRampPartData observed(final Publication value, final long observationTick) {
		NativeRampPartData data = value.data.observed(observationTick);
		final NativeRampPartData.Belt belt = data.belt();
		if (belt.mode() != 0) {
			final double distance = belt.distance() + (belt.running()
					? ((double) observationTick - belt.tick()) * belt.velocity(data.spec()) : 0.0);
			data = data.withBelt(new NativeRampPartData.Belt(
					belt.mode(), belt.speed(), belt.distance(), belt.tick(), belt.running(), distance));
		}
		return data;
	}

	private static void writeProjection(
			final CompoundTag tag, final Publication value, final long observationTick) {
		tag.putLong("NativeRampPublicationRevision", value.revision);
		tag.putLong("NativeRampObservationTick", observationTick);
		tag.put("NativeRampPartData", observed(value, observationTick).write());
	}

	@Override
	protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
		// The save uses the publication's own observation tick, so the saved projection matches
		// the state it was built from.
		super.saveAdditional(tag, registries);
		final Publication value = publication;
		if (value != null) {
			writeProjection(tag, value, value.observationTick);
		}
	}

	@Override
	public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
		final CompoundTag tag = super.getUpdateTag(registries);
		final Publication value = publication;
		if (ownershipKnown() && value != null) {
			// Clients receive the data projected to the current game time. A part with no level
			// falls back to the stored observation tick.
			writeProjection(tag, value, level == null ? value.observationTick : level.getGameTime());
		}
		return tag;
	}

	/**
	 * A tag with no operation is never treated as stale. Malformed revision or tick fields also
	 * count as not stale, so that loadAdditional meets them and refuses the tag.
	 */
	private boolean staleUpdate(final CompoundTag tag) {
		if (!tag.hasUUID("Operation")) {
			return false;
		}
		try {
			return !acceptsObservation(
					tag.getUUID("Operation"),
					number(tag, "NativeRampPublicationRevision"),
					number(tag, "NativeRampObservationTick"));
		} catch (final IllegalArgumentException malformed) {
			return false;
		}
	}

	@Override
	public void onDataPacket(
			final Connection connection, final ClientboundBlockEntityDataPacket packet, final HolderLookup.Provider registries) {
		final CompoundTag tag = packet.getTag();
		// An empty packet tag is ignored.
		if (!tag.isEmpty() && !staleUpdate(tag)) {
			loadWithComponents(tag, registries);
		}
	}

	@Override
	public void handleUpdateTag(final CompoundTag tag, final HolderLookup.Provider registries) {
		if (!staleUpdate(tag)) {
			loadWithComponents(tag, registries);
		}
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		// The packet content comes from getUpdateTag.
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
