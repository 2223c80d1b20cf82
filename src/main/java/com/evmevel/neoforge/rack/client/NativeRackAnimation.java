/*
 * Animates modules sliding into or out of the four slots of a module rack on the client. The
 * entity reports each change through `updated`, which records a `Pose` per moving slot in an
 * `Entry` keyed by block position. Each `Entry` republishes the rack's section with the moving
 * slots masked out. `advance`, run on every client tick and before each render, waits for that
 * upload, starts the motion and retires finished poses. `render` draws the moving quads offset
 * along the facing direction. All state is static and shared, and `reset` drops it whenever the
 * client level changes or models reload.
 */
package com.evmevel.neoforge.rack.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.animation.VisualClock;
import com.evmevel.neoforge.client.NativeSectionUpload;
import com.evmevel.neoforge.rack.NativeRackBlock;
import com.evmevel.neoforge.rack.NativeRackEntity;
import com.evmevel.rack.ModuleRackMotion;
import com.evmevel.rack.ModuleRackPolicy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Matrix4fStack;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeRackAnimation {
	private static final VisualClock CLOCK = new VisualClock();
	private static final Map<BlockPos, Entry> ACTIVE = new LinkedHashMap<>();
	private static ByteBufferBuilder storage;
	private static MultiBufferSource.BufferSource buffers;
	private static ClientLevel world;
	private static double time; private static long draws, starts, uploads;

	/**
	 * Counters come back in the order active entries, drawn slot frames, started poses and uploads
	 * acknowledged.
	 */
	public static long[] stats() { return new long[] { ACTIVE.size(), draws, starts, uploads }; }
	private static double now() { return CLOCK.sample(System.nanoTime(), Minecraft.getInstance().isPaused()); }
	/**
	 * Closes every publication and gives racks still in the tracked level their full occupied mask
	 * back, so no slot stays hidden; then it frees the vertex buffer and rebinds to the current
	 * level.
	 */
	private static void reset() { for (Entry entry : ACTIVE.values()) { entry.close(); if (entry.tile.getLevel() == world) entry.tile.renderMask(entry.tile.occupied()); } ACTIVE.clear(); if (storage != null) { storage.close(); storage = null; buffers = null; } world = Minecraft.getInstance().level; }
	public static void reload() { reset(); }
	@SubscribeEvent public static void unload(LevelEvent.Unload event) { if (event.getLevel() == world) { reset(); world = null; } }

	/**
	 * Compares the previous and current occupancy of each slot to decide which slots begin a
	 * motion. An empty slot means extraction and a filled one means insertion; the resulting entry
	 * is republished or dropped.
	 */
	public static void updated(NativeRackEntity tile, int previous, int previousKinds, long[] before, boolean initial) {
		Minecraft mc = Minecraft.getInstance();
		// Ignores entities that are not in the client's level, or that are no longer the block
		// entity at their position.
		if (tile.getLevel() != mc.level || mc.level.getBlockEntity(tile.getBlockPos()) != tile) return;
		// Calls from another thread are re-queued on the client thread, because the shared maps
		// and buffers are touched only there.
		if (!mc.isSameThread()) { mc.execute(() -> updated(tile, previous, previousKinds, before, initial)); return; }
		if (world != mc.level) reset();
		time = now();
		BlockPos pos = tile.getBlockPos(); Entry entry = ACTIVE.get(pos);
		// A changed incarnation means a new block entity sits at the same position, so the old
		// entry's poses no longer apply.
		if (entry != null && entry.incarnation != tile.incarnation()) { entry.close(); ACTIVE.remove(pos); entry = null; }
		if (entry != null) entry.tile = tile;
		for (int s = 0; s < 4; s++) {
			boolean extracting = (tile.occupied() & 1 << s) == 0;
			Pose old = entry == null ? null : entry.poses[s]; long sequence = tile.sequence(s);
			if (old == null || old.sequence != sequence || old.extracting != extracting)
				if (ModuleRackMotion.starts(initial, previous, tile.occupied(), s, before[s], sequence)) {
					// An extraction that arrives while an insertion is still waiting for its
					// upload just clears the slot, because that insertion never showed any
					// movement.
					if (extracting && old != null && old.waiting && !old.extracting) { entry.poses[s] = null; continue; }
					// A fresh insertion starts half a block out (0.5) and a fresh extraction
					// starts seated (0.0). An interrupted pose instead continues from its current
					// offset.
					double from = old == null ? (extracting ? 0.0 : 0.5) : old.offset(time);
					if (entry == null) ACTIVE.put(pos.immutable(), entry = new Entry(tile));
					// An extraction with no earlier pose takes its kind from the previous kinds,
					// since the slot is already empty; an insertion uses the entity's current
					// kind.
					int kind = extracting ? old == null ? ModuleRackPolicy.flightSlotKind(previousKinds, s) : old.kind : tile.kind(s);
					entry.poses[s] = new Pose(sequence, time, extracting, from, kind); entry.poses[s].pixels = extracting ? old == null ? tile.previousBatteryPixels(s) : old.pixels : tile.batteryPixels(s); starts++;
				}
		}
		// Inserting poses follow the live battery level, while extracting ones keep the pixels
		// captured when they started.
		if (entry != null) for (int s = 0; s < 4; s++) if (entry.poses[s] != null && !entry.poses[s].extracting) entry.poses[s].pixels = tile.batteryPixels(s);
		if (entry == null) { tile.renderMask(tile.occupied()); return; }
		if (!entry.any()) { entry.close(); ACTIVE.remove(pos); tile.renderMask(tile.occupied()); return; }
		// Above 2048 entries the earliest inserted ones (LinkedHashMap order) are evicted, each
		// restoring its rack's full mask.
		entry.publish(); while (ACTIVE.size() > 2048) { var it = ACTIVE.entrySet().iterator(); Entry oldest = it.next().getValue(); oldest.close(); oldest.tile.renderMask(oldest.tile.occupied()); it.remove(); }
	}

	private static List<BakedQuad> animationQuads(NativeRackModel model, int slot, Pose pose, NativeRackEntity tile) {
		// Kind 3 takes the battery path, whose quads depend on a pixel fill rather than only on
		// slot and kind.
		if (pose.kind != 3) return model.moving(slot, pose.kind);
		return model.movingBattery(slot, pose.extracting ? pose.pixels : tile.batteryPixels(slot));
	}

	private static final class Pose {
		/**
		 * `waiting` holds the pose still until the masked section is uploaded. `seated` marks a
		 * finished insertion whose static copy should reappear.
		 */
		final long sequence; final boolean extracting; final double from; final int kind; int pixels; double started; boolean waiting = true, seated;
		Pose(long sequence, double time, boolean extracting, double from, int kind) { this.sequence = sequence; started = time; this.extracting = extracting; this.from = from; this.kind = kind; }
		/**
		 * While waiting the offset stays at `from`; after that it moves toward 0.5 for extraction
		 * or 0.0 for insertion.
		 */
		double offset(double time) { return waiting ? from : ModuleRackMotion.between(time - started, from, extracting ? 0.5 : 0.0); }
	}

	private static final class Entry {
		/**
		 * `mask` and `occupied` start at -1 so the first `publish` always creates a publication.
		 * `changed` is the time of the last republish.
		 */
		NativeRackEntity tile; final AABB bounds; final long incarnation; final Pose[] poses = new Pose[4]; NativeSectionUpload publication; int mask = -1, occupied = -1; double changed = time;
		Entry(NativeRackEntity tile) { this.tile = tile; bounds = new AABB(tile.getBlockPos()).inflate(0.5); incarnation = tile.incarnation(); }
		/**
		 * Looks the block entity up only in an already loaded chunk. On a match it refreshes
		 * `tile`, so a reloaded but identical entity keeps its animation.
		 */
		boolean valid() { BlockPos pos = tile.getBlockPos(); var chunk = world == null ? null : world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4); BlockEntity found = chunk == null ? null : chunk.getBlockEntities().get(pos); if (found instanceof NativeRackEntity current && current.incarnation() == incarnation && !current.isRemoved()) { tile = current; return true; } return false; }
		boolean any() { for (Pose pose : poses) if (pose != null) return true; return false; }
		void close() { if (publication != null) publication.close(); publication = null; }
		/**
		 * The desired mask hides every slot with an unseated pose. If neither it nor the occupancy
		 * changed, only the mask is reapplied; otherwise a new section upload replaces the old
		 * one. For example, occupied 0b1011 with slot 1 inserting gives 0b1001.
		 */
		void publish() { int desired = tile.occupied(); for (int s = 0; s < 4; s++) if (poses[s] != null && !poses[s].seated) desired &= ~(1 << s); if (publication != null && mask == desired && occupied == tile.occupied()) { tile.renderMask(desired); return; } if (publication != null) publication.close(); publication = new NativeSectionUpload(tile.getBlockPos()); mask = desired; occupied = tile.occupied(); tile.renderMask(desired); publication.dirty(); changed = time; }
		/**
		 * Acts only after the upload completes. Waiting poses whose slot is now hidden start
		 * moving from this moment. Seated poses whose slot is visible again are dropped, so the
		 * static and moving copies never overlap for long.
		 */
		void acknowledge() { if (publication == null || !publication.uploaded()) return; for (int s = 0; s < 4; s++) { Pose pose = poses[s]; if (pose != null) { if (pose.waiting && (mask & 1 << s) == 0) { pose.waiting = false; pose.started = time; uploads++; } if (pose.seated && (mask & 1 << s) != 0) poses[s] = null; } } }
	}

	private static void advance() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level != world) { reset(); return; }
		if (ACTIVE.isEmpty()) return;
		time = now();
		var it = ACTIVE.values().iterator();
		while (it.hasNext()) {
			Entry entry = it.next(); if (!entry.valid()) { entry.close(); it.remove(); continue; }
			entry.acknowledge();
			// A pose is discarded when occupancy or sequence no longer match it. After 10 clock
			// units of motion an extraction ends, while an insertion becomes seated and waits for
			// the mask to show it.
			for (int s = 0; s < 4; s++) { Pose pose = entry.poses[s]; if (pose == null) continue; if ((entry.tile.occupied() & 1 << s) == 0 != pose.extracting || entry.tile.sequence(s) != pose.sequence) entry.poses[s] = null; else if (!pose.waiting && time - pose.started >= 10) { if (pose.extracting) entry.poses[s] = null; else pose.seated = true; } }
			// An entry republished more than 60 clock units ago is abandoned and its rack's full
			// mask restored.
			entry.publish(); if (time - entry.changed > 60) { entry.close(); entry.tile.renderMask(entry.tile.occupied()); it.remove(); continue; }
			// Acknowledging again right after submitting catches an upload that finished during
			// the submit.
			entry.publication.submit(); entry.acknowledge(); if (!entry.any()) { entry.close(); it.remove(); }
		}
	}

	@SubscribeEvent public static void tick(ClientTickEvent.Post event) { advance(); }

	@SubscribeEvent public static void render(RenderLevelStageEvent event) {
		// Drawing happens only after solid blocks. Advancing first makes the poses current for
		// this frame.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS || ACTIVE.isEmpty()) return;
		advance(); if (ACTIVE.isEmpty()) return;
		// The 64 KiB buffer is allocated lazily and released by `reset`.
		Minecraft.getInstance(); if (buffers == null) { storage = new ByteBufferBuilder(64 * 1024); buffers = MultiBufferSource.immediate(storage); }
		// The event's model-view matrix is pushed onto the render system's stack; the `finally`
		// pops it even if drawing throws.
		VertexConsumer buffer = buffers.getBuffer(RenderType.solid()); int batchVertices = 0; Vec3 camera = event.getCamera().getPosition(); PoseStack stack = event.getPoseStack(); Matrix4fStack modelView = RenderSystem.getModelViewStack(); modelView.pushMatrix(); modelView.mul(event.getModelViewMatrix()); RenderSystem.applyModelViewMatrix();
		try {
			for (Entry entry : ACTIVE.values()) {
				BlockPos pos = entry.tile.getBlockPos(); if (!event.getFrustum().isVisible(entry.bounds)) continue;
				// Light is sampled at the rack block itself, not at the displaced module.
				Direction face = entry.tile.getBlockState().getValue(NativeRackBlock.FACING); NativeRackModel model = NativeRackClient.facing(face); if (model == null) continue; int light = LevelRenderer.getLightColor(world, pos);
				// Each quad's packed ints are read directly: position at 0–2, UV at 4–5 and a
				// normal of three signed bytes at 7. The shade weights the squared normal
				// components, so a normal of (0,1,0) gives 1.0 and (0,0,-1) gives 0.8. The batch
				// is flushed every 1024 vertices.
				for (int s = 0; s < 4; s++) { Pose pose = entry.poses[s]; if (pose == null || pose.waiting) continue; double delta = pose.offset(time); stack.pushPose(); stack.translate(pos.getX() - camera.x + face.getStepX() * delta, pos.getY() - camera.y + face.getStepY() * delta, pos.getZ() - camera.z + face.getStepZ() * delta); for (BakedQuad quad : animationQuads(model, s, pose, entry.tile)) { int[] raw = quad.getVertices(); int stride = raw.length / 4; for (int i = 0; i < 4; i++) { int at = i * stride; int packed = raw[at + 7]; float x = (byte) packed / 127f, y = (byte) (packed >>> 8) / 127f, z = (byte) (packed >>> 16) / 127f; float shade = x * x * .6f + y * y * (y > 0 ? 1f : 0.5f) + z * z * .8f; buffer.addVertex(stack.last().pose(), Float.intBitsToFloat(raw[at]), Float.intBitsToFloat(raw[at + 1]), Float.intBitsToFloat(raw[at + 2])).setColor(shade, shade, shade, 1f).setUv(Float.intBitsToFloat(raw[at + 4]), Float.intBitsToFloat(raw[at + 5])).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(stack.last(), x, y, z); } batchVertices += 4; if (batchVertices >= 1024) { buffers.endBatch(RenderType.solid()); buffer = buffers.getBuffer(RenderType.solid()); batchVertices = 0; } } stack.popPose(); draws++; }
			}
			buffers.endBatch(RenderType.solid());
		} finally { modelView.popMatrix(); RenderSystem.applyModelViewMatrix(); }
	}

	private NativeRackAnimation() {}
}
