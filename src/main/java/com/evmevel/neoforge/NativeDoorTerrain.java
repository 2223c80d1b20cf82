/*
 * Adds a resting door's prepared mesh to chunk terrain and tracks when the section rebuild showing
 * it has uploaded. covered runs per door, keeping a Handoff in a static map, publishing a Snapshot
 * to the block entity and marking the section dirty through NativeSectionUpload. When the visual
 * changes or the door stops resting, the snapshot is withdrawn, but the door counts as visible
 * until the rebuild without it uploads; animationTarget uses this to hold the animation on the
 * state terrain still shows. getRenderTypes and getQuads read the Snapshot from ModelData and add
 * its quads to the unculled cutout and translucent lists.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.client.NativeSectionUpload;
import com.evmevel.neoforge.door.NativeProgrammableDoorBlock;
import com.evmevel.neoforge.door.NativeProgrammableDoorEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Model wrapper that adds a resting door's mesh to the chunk terrain (cutout body, translucent glass). */
final class NativeDoorTerrain extends BakedModelWrapper<BakedModel> {
	record Layers(List<BakedQuad> body, List<BakedQuad> glass) {
		/**
		 * List.copyOf makes both lists immutable and rejects null entries.
		 */
		Layers {
			body = List.copyOf(body);
			glass = List.copyOf(glass);
		}

		boolean fits(BlockPos pos) {
			// contained is false for an empty list, so a mesh with no body never fits; glass is
			// checked only when present.
			return contained(pos, body) && (glass.isEmpty() || contained(pos, glass));
		}

		int size() {
			return body.size() + glass.size();
		}
	}

	/** A terrain mesh tagged with the visual it was built from; only used while that visual is current. */
	record Snapshot(NativeProgrammableDoorEntity.Visual source, Layers mesh) {}

	private static final class Handoff {
		/**
		 * A null mesh means preparation failed or did not fit; the entry stays so covered does not
		 * retry until the visual changes or the door stops resting.
		 */
		NativeProgrammableDoorEntity.Visual source;
		Layers mesh;
		/**
		 * Non-null while a section rebuild is pending; closed and cleared once it has uploaded.
		 */
		NativeSectionUpload upload;
		boolean removing;
		boolean visible;
		long bytes;

		void close() {
			if (upload != null)
				upload.close();
			upload = null;
		}
	}

	/**
	 * Insertion-ordered and capped at 2048 entries; retained sums the bytes of entries holding a
	 * mesh and is kept within BUDGET.
	 */
	private static final Map<NativeProgrammableDoorEntity, Handoff> owners = new LinkedHashMap<>();
	private static long retained;
	private static final long BUDGET = 32L * 1024 * 1024;
	/**
	 * Long.MIN_VALUE means no tick seen yet, so the first covered call runs the per-tick step.
	 */
	private static long tick = Long.MIN_VALUE;

	NativeDoorTerrain(BakedModel parent) {
		super(parent);
	}

	@Override
	public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
		ChunkRenderTypeSet parent = super.getRenderTypes(state, random, data);
		Snapshot snapshot = snapshot(data);
		if (snapshot == null) {
			return parent;
		}
		ChunkRenderTypeSet layers = snapshot.mesh.glass.isEmpty()
				? ChunkRenderTypeSet.of(RenderType.cutout())
				: ChunkRenderTypeSet.of(RenderType.cutout(), RenderType.translucent());
		return ChunkRenderTypeSet.union(parent, layers);
	}

	@Override
	public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
			ModelData data, RenderType layer) {
		List<BakedQuad> base = super.getQuads(state, side, random, data, layer);
		Snapshot snapshot = snapshot(data);
		// Door quads go only into the unculled list, never into a face's culled list.
		if (side != null || snapshot == null) {
			return base;
		}
		Layers mesh = snapshot.mesh;
		if (layer == RenderType.cutout()) {
			return append(base, mesh.body);
		}
		if (layer == RenderType.translucent()) {
			return append(base, mesh.glass);
		}
		// A null layer gets both lists; any other layer gets just the parent's quads.
		return layer == null ? append(append(base, mesh.body), mesh.glass) : base;
	}

	private static List<BakedQuad> append(List<BakedQuad> first, List<BakedQuad> second) {
		// An input is returned as is when the other is empty, so the result may be an immutable
		// Layers list.
		if (first.isEmpty()) {
			return second;
		}
		if (second.isEmpty()) {
			return first;
		}
		ArrayList<BakedQuad> all = new ArrayList<>(first.size() + second.size());
		all.addAll(first);
		all.addAll(second);
		return all;
	}

	static boolean animationTarget(NativeProgrammableDoorEntity tile,
			NativeProgrammableDoorEntity.Visual visual, boolean requested) {
		Handoff hand = owners.get(tile);
		// While terrain still shows an older visual and its removal has not uploaded, the target
		// is that visual's OPEN value; when not removing, the upload field is never read.
		if (hand != null && hand.visible && hand.source != visual
				&& (!hand.removing || !hand.upload.uploaded())) {
			return hand.source.state().getValue(NativeProgrammableDoorBlock.OPEN);
		}
		return requested;
	}

	/** Whether the door's terrain mesh is shown and not being removed. */
	static boolean visible(NativeProgrammableDoorEntity tile) {
		Handoff hand = owners.get(tile);
		return hand != null && hand.visible && !hand.removing;
	}

	private static Snapshot snapshot(ModelData data) {
		// A snapshot built from another visual object is ignored, so stale terrain data is never
		// drawn.
		return data.get(NativeProgrammableDoorEntity.TERRAIN)
				instanceof Snapshot value && data.get(NativeProgrammableDoorEntity.VISUAL) == value.source
				? value : null;
	}

	static boolean contained(BlockPos pos, List<BakedQuad> quads) {
		// Position within the 16-block section, with vertex positions block-relative and a 1e-6
		// margin; x 35 gives 3, so a vertex at 13.5 lands at 16.5 and is rejected.
		int x = pos.getX() & 15;
		int y = pos.getY() & 15;
		int z = pos.getZ() & 15;
		for (BakedQuad quad : quads) {
			int[] v = quad.getVertices();
			for (int i = 0; i < v.length; i += 8) {
				double px = x + Float.intBitsToFloat(v[i]);
				double py = y + Float.intBitsToFloat(v[i + 1]);
				double pz = z + Float.intBitsToFloat(v[i + 2]);
				if (px < -1.0e-6 || px > 16.000001 || py < -1.0e-6 || py > 16.000001
						|| pz < -1.0e-6 || pz > 16.000001) {
					return false;
				}
			}
		}
		return !quads.isEmpty();
	}

	static void retire(NativeProgrammableDoorEntity tile) {
		// The block entity's snapshot is cleared and the bytes returned, but no section rebuild is
		// requested here.
		Handoff hand = owners.remove(tile);
		if (hand != null) {
			retained -= hand.bytes;
			hand.close();
			tile.terrain(null);
		}
	}

	static void clear() {
		for (Map.Entry<NativeProgrammableDoorEntity, Handoff> entry : owners.entrySet()) {
			entry.getValue().close();
			entry.getKey().terrain(null);
		}
		owners.clear();
		retained = 0;
		tick = Long.MIN_VALUE;
	}

	/** Publishes the resting door's mesh to terrain and tracks its upload; returns whether terrain shows it. */
	static boolean covered(NativeProgrammableDoorEntity tile, NativeProgrammableDoorEntity.Visual visual,
			boolean resting, Supplier<Layers> prepare) {
		ClientLevel world = Minecraft.getInstance().level;
		if (world == null || tile.getLevel() != world || world.getBlockEntity(tile.getBlockPos()) != tile) {
			return false;
		}
		// Runs once per game time; every 20th tick it drops entries whose tile is removed or in
		// another level and returns their bytes.
		if (world.getGameTime() != tick) {
			tick = world.getGameTime();
			if (tick % 20L == 0L)
				owners.entrySet().removeIf(e -> {
					NativeProgrammableDoorEntity t = e.getKey();
					if (!t.isRemoved() && t.getLevel() == world)
						return false;
					retained -= e.getValue().bytes;
					e.getValue().close();
					return true;
				});
		}
		Handoff hand = owners.get(tile);
		// A pending removal is resubmitted and keeps reporting the old visibility until it
		// uploads; then the entry is freed and a new one may be made below in the same call.
		if (hand != null && hand.removing) {
			if (!hand.upload.uploaded()) {
				hand.upload.submit();
				return hand.visible;
			}
			retained -= hand.bytes;
			hand.close();
			owners.remove(tile);
			hand = null;
		}
		if (hand != null && (!resting || hand.source != visual)) {
			// With a published mesh, a removal rebuild starts; an entry that never got a mesh is
			// just dropped.
			if (hand.mesh != null) {
				hand.close();
				hand.upload = new NativeSectionUpload(tile.getBlockPos());
				hand.removing = true;
				tile.terrain(null);
				hand.upload.dirty();
				return hand.visible;
			}
			owners.remove(tile);
			hand = null;
		}
		if (!resting) {
			return false;
		}
		if (hand == null) {
			if (owners.size() >= 2048)
				return false;
			// Registered before prepare runs, so a mesh over budget or outside the section is
			// remembered and not prepared again every call.
			hand = new Handoff();
			hand.source = visual;
			owners.put(tile, hand);
			Layers mesh = prepare.get();
			// Estimate of 128 plus 224 per quad, so 10 quads count as 2368 bytes.
			long bytes = 128 + mesh.size() * 224L;
			if (bytes > BUDGET - retained || !mesh.fits(tile.getBlockPos())) {
				return false;
			}
			retained += bytes;
			hand.bytes = bytes;
			hand.mesh = mesh;
			hand.upload = new NativeSectionUpload(tile.getBlockPos());
			tile.terrain(new Snapshot(visual, mesh));
			hand.upload.dirty();
		}
		// The door becomes visible once the upload lands; an entry without a mesh has no upload
		// and stays hidden.
		if (!hand.visible && hand.upload != null) {
			if (hand.upload.uploaded()) {
				hand.visible = true;
				hand.close();
			} else
				hand.upload.submit();
		}
		return hand.visible;
	}
}
