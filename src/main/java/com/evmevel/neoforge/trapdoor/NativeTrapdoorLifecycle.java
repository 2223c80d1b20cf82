/*
 * Grouping and power rules for trapdoor tiles, written against an abstract `Loaded` view so
 * neighbours are only ever read through `loaded` and `leaf`. `group` picks an explicit assembly,
 * then a derived 2×2 square, then a partner pair, falling back to the tile alone. `repair` clears
 * links that loaded neighbours no longer reciprocate. `evaluatePower` uses `group` to compute one
 * power result and open state for the whole group. Both mutating methods return the tiles they
 * changed, so the caller can persist them.
 */
package com.evmevel.neoforge.trapdoor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class NativeTrapdoorLifecycle {
	private NativeTrapdoorLifecycle() {
	}

	/** View of a trapdoor tile used by the grouping rules; cover plates only group with themselves. */
	public interface Leaf {
		BlockPos position();

		NativeTrapdoorLinks links();

		boolean diagonal();

		boolean cover();

		int geometryPosition();

		boolean sliding();
	}

	public interface MutableLeaf extends Leaf {
		void installLinks(NativeTrapdoorLinks links);

		int trigger();

		boolean open();

		void installOpen(boolean open);
	}

	public interface Loaded {
		boolean loaded(BlockPos position);

		Leaf leaf(BlockPos position);
	}

	/**
	 * A mate must be loaded, must name the owner as its partner, and must sit at squared distance
	 * 1 (face-adjacent); for example (0,64,0) and (1,64,0) pointing at each other qualify.
	 */
	public static Leaf mate(Leaf owner, Loaded world) {
		BlockPos partner = owner.links().partner();
		if (partner == null || !world.loaded(partner)) return null;
		Leaf other = world.leaf(partner);
		return other != null && owner.position().equals(other.links().partner()) && owner.position().distSqr(partner) == 1d ? other : null;
	}

	/**
	 * Diagonal tiles group only with diagonal tiles of the same geometry position; regular tiles
	 * also require that neither side is a cover.
	 */
	private static boolean compatibleGroup(Leaf a, Leaf b) {
		return a.diagonal()
			? b.diagonal() && a.geometryPosition() == b.geometryPosition()
			: !b.diagonal() && !a.cover() && !b.cover() && a.geometryPosition() == b.geometryPosition();
	}

	/** The four cells of the square anchored at the tile's stored square base. */
	public static List<BlockPos> squareCells(Leaf owner) {
		BlockPos base = owner.links().square();
		if (base == null) return List.of();
		// Regular squares spread east and south; for example base (0,0,0) gives (0,0,0), (1,0,0),
		// (0,0,1) and (1,0,1). Diagonal squares spread counter-clockwise of the group facing, and
		// upward, or opposite the facing when the geometry position is 2.
		Direction across = owner.diagonal() ? owner.links().groupFacing().getCounterClockWise() : Direction.EAST;
		Direction along = owner.diagonal()
			? (owner.geometryPosition() == 2 ? owner.links().groupFacing().getOpposite() : Direction.UP)
			: Direction.SOUTH;
		return List.of(base, base.relative(across), base.relative(along),
			base.relative(across).relative(along));
	}

	/** Explicit assembly membership beats derived squares, which beat partner pairs;
	 * an unloaded or mismatched cell falls through to the next rule. */
	public static List<Leaf> group(Leaf owner, Loaded world) {
		if (owner.cover()) return List.of(owner);
		List<BlockPos> members = owner.links().assembly();
		List<Leaf> result = new ArrayList<>();
		// An assembly counts only if it lists the owner itself, so the result includes the owner.
		if (!members.isEmpty() && members.contains(owner.position())) {
			for (BlockPos position : members) {
				if (!world.loaded(position)) {
					result.clear();
					break;
				}
				Leaf other = world.leaf(position);
				// Each member must hold an equal list, same order included, and be
				// group-compatible with the owner.
				if (other == null || !members.equals(other.links().assembly()) || !compatibleGroup(owner, other)) {
					result.clear();
					break;
				}
				result.add(other);
			}
			// A partial match is discarded, and the square rule is tried next.
			if (result.size() == members.size()) return List.copyOf(result);
		}

		List<BlockPos> square = squareCells(owner);
		// The square rule also requires every cell to share the owner's sliding flag, and applies
		// only when the owner lies inside its own square.
		if (square.contains(owner.position())) {
			result.clear();
			for (BlockPos position : square) {
				if (!world.loaded(position)) {
					result.clear();
					break;
				}
				Leaf other = world.leaf(position);
				if (other == null || !owner.links().square().equals(other.links().square())
					|| !compatibleGroup(owner, other) || owner.sliding() != other.sliding()) {
					result.clear();
					break;
				}
				result.add(other);
			}
			if (result.size() == 4) return List.copyOf(result);
		}

		Leaf mate = mate(owner, world);
		return mate == null ? List.of(owner) : List.of(owner, mate);
	}

	/** Clears partner, assembly and square links that loaded tiles no longer confirm; returns the changed tiles. */
	public static Set<MutableLeaf> repair(MutableLeaf owner, Loaded world) {
		Set<MutableLeaf> changed = new LinkedHashSet<>();
		NativeTrapdoorLinks links = owner.links();
		// Only a loaded partner can be judged; a link to an unloaded partner is kept.
		if (links.partner() != null && world.loaded(links.partner()) && mate(owner, world) == null) {
			owner.installLinks(links.relations(null, links.square(), links.assembly()));
			changed.add(owner);
		}
		List<BlockPos> old = owner.links().assembly();
		for (BlockPos cell : old) {
			if (!world.loaded(cell)) continue;
			Leaf other = world.leaf(cell);
			// The first loaded cell that disagrees clears the assembly on the owner and on every
			// loaded cell still holding the same list; unloaded cells are left as they are.
			if (other == null || !old.equals(other.links().assembly())) {
				for (BlockPos at : old) {
					if (world.loaded(at) && world.leaf(at) instanceof MutableLeaf leaf && old.equals(leaf.links().assembly())) {
						leaf.installLinks(leaf.links().relations(leaf.links().partner(), leaf.links().square(), List.of()));
						changed.add(leaf);
					}
				}
				owner.installLinks(owner.links().relations(owner.links().partner(), owner.links().square(), List.of()));
				changed.add(owner);
				break;
			}
		}
		BlockPos square = owner.links().square();
		if (square != null) {
			List<BlockPos> cells = squareCells(owner);
			// The square is broken as soon as any loaded cell disagrees; then every loaded cell
			// still naming this base, the owner included, loses its square link.
			if (cells.contains(owner.position())) {
				for (BlockPos at : cells) {
					if (world.loaded(at)) {
						Leaf other = world.leaf(at);
						if (other == null || !square.equals(other.links().square())) {
							for (BlockPos cell : cells) {
								if (world.loaded(cell) && world.leaf(cell) instanceof MutableLeaf leaf && square.equals(leaf.links().square())) {
									leaf.installLinks(leaf.links().relations(leaf.links().partner(), null, leaf.links().assembly()));
									changed.add(leaf);
								}
							}
							return changed;
						}
					}
				}
			} else {
				// An owner lying outside its own square only drops its own square link.
				owner.installLinks(owner.links().relations(owner.links().partner(), null, owner.links().assembly()));
				changed.add(owner);
			}
		}
		return changed;
	}

	/** The group is powered if any member has a channel signal or local power; every member records
	 * the result and, when a trigger is set, follows it on a change or when forced. */
	public static Set<MutableLeaf> evaluatePower(MutableLeaf owner, Loaded world, boolean force, ToIntFunction<Leaf> local) {
		List<Leaf> members = group(owner, world);
		// `local` is supplied by the caller, and any value above zero counts as powered; the
		// owner's channel signal decides without consulting the members.
		boolean powered = owner.links().channelSignal();
		if (!powered) for (Leaf leaf : members) if (leaf.links().channelSignal() || local.applyAsInt(leaf) > 0) {
			powered = true;
			break;
		}
		// "Changed" depends only on the owner's stored record, or on that record not being known
		// yet.
		boolean changed = !owner.links().powerKnown() || owner.links().lastPower() != powered;
		Set<MutableLeaf> edits = new LinkedHashSet<>();
		for (Leaf raw : members) {
			// The cast requires `Loaded.leaf` to return `MutableLeaf` for every group member.
			MutableLeaf leaf = (MutableLeaf) raw;
			if (leaf.links().powerKnown() && leaf.links().lastPower() == powered) continue;
			// Keeps each member's own channel signal and only marks power as known with the new
			// value.
			leaf.installLinks(leaf.links().power(leaf.links().channelSignal(), true, powered));
			edits.add(leaf);
		}
		if (owner.trigger() != 0 && (force || changed)) {
			// Trigger 1 opens the group when it is powered; any other non-zero trigger opens it
			// when it is unpowered.
			boolean open = owner.trigger() == 1 ? powered : !powered;
			for (Leaf raw : members) {
				MutableLeaf leaf = (MutableLeaf) raw;
				if (leaf.open() != open) {
					leaf.installOpen(open);
					edits.add(leaf);
				}
			}
		}
		return edits;
	}
}
