/*
 * Draws programmable light blocks from meshes cached per block position. prepare stores a numbered
 * Bake for each model bakery, and when that bakery's BakingCompleted event fires, the Bake becomes
 * active. render reads the active Bake without locking. Each Bake keeps one Draw per position,
 * rebuilds it only when a visual or projection input changes, and evicts the least recently drawn
 * entries past a byte budget. Client level unloads empty the active Bake's draws.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.light.ProgrammableLightMesh;
import com.evmevel.neoforge.light.NativeLightArtwork;
import com.evmevel.neoforge.light.NativeLightEntity;
import com.evmevel.neoforge.light.NativeLightRenderProjection;
import com.evmevel.persistence.LightData;
import com.evmevel.segmented.SegmentedPanelMesh;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeLightRenderer {
	public interface Materials {
		Surface surface(int choice);
	}

	private record Prepared(long generation, Bake bake) {
	}

	private static final int BUDGET = 8 * 1024 * 1024;
	private static final AtomicLong GENERATION = new AtomicLong();
	/**
	 * Weak keys let the pending bake of a bakery that is never completed be dropped; at most two
	 * bakes wait at once.
	 */
	private static final Cache<Object, Prepared> PENDING =
			CacheBuilder.newBuilder().weakKeys().maximumSize(2).build();
	/**
	 * Volatile so render threads see a newly promoted bake; it is written only inside the
	 * synchronized completed.
	 */
	private static volatile Prepared active;

	private NativeLightRenderer() {
	}

	static Bake currentBake() {
		Prepared current = active;
		return current == null ? null : current.bake;
	}

	static void prepare(Object bakery, NativeFlatWallModel.Bake source) {
		PENDING.put(bakery, new Prepared(GENERATION.incrementAndGet(), new Bake(source)));
	}

	@SubscribeEvent
	public static synchronized void completed(ModelEvent.BakingCompleted event) {
		Prepared next = PENDING.getIfPresent(event.getModelBakery());
		PENDING.invalidate(event.getModelBakery());
		if (next != null && (active == null || next.generation > active.generation)) {
			active = next;
		}
	}

	@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
	public static final class WorldLifetime {
		@SubscribeEvent
		public static void unload(LevelEvent.Unload event) {
			if (event.getLevel().isClientSide()) {
				Prepared current = active;
				if (current != null) {
					current.bake.clearWorld();
				}
			}
		}
	}

	/**
	 * Snapshot of every input the two meshes depend on, which lets matches decide when a rebuild
	 * is needed.
	 */
	private static final class Draw {
		final int kind;
		final int facing;
		final int main;
		final int layout;
		final int style;
		final int selected;
		final int off;
		final boolean upper;
		final boolean small;
		final boolean lit;
		final NativeLightRenderProjection projection;
		final NativeLightMesh housing;
		final NativeLightMesh face;

		Draw(NativeLightEntity.Visual visual, NativeLightRenderProjection projection, Materials materials) {
			kind = visual.kind().ordinal();
			facing = visual.facing().get3DDataValue();
			upper = visual.upper();
			small = visual.small();
			main = visual.housing().mainTexture;
			layout = visual.housing().layout();
			LightData data = visual.settings().light();
			style = data.texture;
			selected = data.faceTexture;
			off = data.offFaceTexture;
			// A light at level 0 counts as unlit even when switched on.
			lit = visual.on() && visual.level() > 0;
			this.projection = projection;

			double[] bounds = ProgrammableLightMesh.localBounds(kind, facing, upper, small);
			Surface body = materials.surface(main);
			housing = new NativeLightMesh(
					ProgrammableLightMesh.housing(bounds, projection.visibleFaces(), layout, body.aspect()), visual.facing(),
					body.texture());
			// The face mesh exists only when projection.visible(2) is true. Its texture comes from
			// NativeLightArtwork.face for the current lit state.
			face = projection.visible(2)
					? new NativeLightMesh(
					ProgrammableLightMesh.face(bounds, projection.left(), projection.top(),
							projection.right(), projection.bottom()), visual.facing(),
					materials.surface(NativeLightArtwork.face(data, lit)).texture())
					: null;
		}

		boolean matches(NativeLightEntity.Visual visual, NativeLightRenderProjection projection) {
			LightData data = visual.settings().light();
			return kind == visual.kind().ordinal()
					&& facing == visual.facing().get3DDataValue()
					&& upper == visual.upper()
					&& small == visual.small()
					&& main == visual.housing().mainTexture
					&& layout == visual.housing().layout()
					&& style == data.texture
					&& selected == data.faceTexture
					&& off == data.offFaceTexture
					&& lit == (visual.on() && visual.level() > 0)
					&& this.projection.equals(projection);
		}

		/**
		 * 192 for the draw itself, plus the estimate of each mesh it holds.
		 */
		long bytes() {
			return 192 + housing.retainedBytes() + (face == null ? 0 : face.retainedBytes());
		}
	}

	public static final class Bake {
		private final Materials materials;
		/**
		 * Access-ordered, so iteration starts at the least recently drawn position, and eviction
		 * removes that one first.
		 */
		private final LinkedHashMap<BlockPos, Draw> draws = new LinkedHashMap<>(32, 0.75F, true);
		private long bytes;
		private long builds;

		public Bake(Materials materials) {
			this.materials = Objects.requireNonNull(materials);
		}

		Bake(NativeFlatWallModel.Bake source) {
			this(new NativeLightMaterials(source));
		}

		/**
		 * Reuses the stored draw when matches holds. Otherwise it builds a new one, subtracts the
		 * old entry's bytes, and stores the new draw if it fits the budget. A draw larger than the
		 * budget is still returned but never stored, so it is built again on every call.
		 */
		private Draw draw(NativeLightEntity.Visual visual, NativeLightRenderProjection projection, BlockPos owner) {
			Draw found = draws.get(owner);
			if (found != null && found.matches(visual, projection)) {
				return found;
			}

			Draw next = new Draw(visual, projection, materials);
			builds += 1;
			if (found != null) {
				draws.remove(owner);
				bytes -= found.bytes();
			}
			if (next.bytes() <= BUDGET) {
				// The passed position may be mutable, so store an immutable copy.
				draws.put(owner.immutable(), next);
				bytes += next.bytes();
				// The draw just stored is the newest, and it fits on its own, so the loop stops
				// before reaching it.
				while (bytes > BUDGET) {
					Iterator<Draw> iterator = draws.values().iterator();
					bytes -= iterator.next().bytes();
					iterator.remove();
				}
			}
			return next;
		}

		public long retainedBytes() {
			return bytes;
		}

		/**
		 * Counts every Draw built, including rebuilds after a change or an eviction.
		 */
		public long meshBuilds() {
			return builds;
		}

		private void clearWorld() {
			draws.clear();
			bytes = 0;
		}
	}

	public static void render(NativeLightEntity.Visual visual, NativeLightRenderProjection projection, BlockPos owner,
			PoseStack poses, MultiBufferSource buffers, int packedNeighborLight, int overlay) {
		Prepared current = active;
		// Nothing is drawn until the first model bake completes.
		if (current == null) {
			return;
		}
		renderAt(current.bake, visual, projection, owner, poses, buffers, packedNeighborLight, overlay);
	}

	public static void renderAt(Bake bake, NativeLightEntity.Visual visual, NativeLightRenderProjection projection,
			BlockPos owner, PoseStack poses, MultiBufferSource buffers, int packedNeighborLight, int overlay) {
		emitAt(bake, visual, projection, owner, poses.last(),
				buffers.getBuffer(NativePanelPlaybackRenderer.frameRenderType(true)),
				packedNeighborLight, overlay);
	}

	public static void emitAt(Bake bake, NativeLightEntity.Visual visual, NativeLightRenderProjection projection,
			BlockPos owner, PoseStack.Pose pose, VertexConsumer target, int packedNeighborLight, int overlay) {
		// The housing is emitted before the face, both into the same consumer.
		Draw draw = bake.draw(visual, projection, owner);
		draw.housing.emit(pose, target, packedNeighborLight, overlay);
		if (draw.face != null) {
			draw.face.emit(pose, target, packedNeighborLight, overlay);
		}
	}

	public record Surface(SegmentedPanelMesh.Texture texture, double aspect) {
		public Surface {
			Objects.requireNonNull(texture);
			// Rejects NaN, infinite, zero and negative aspects, such as the result of dividing by
			// a used V extent of zero.
			if (!Double.isFinite(aspect) || aspect <= 0) {
				throw new IllegalArgumentException("Light artwork aspect");
			}
		}
	}
}
