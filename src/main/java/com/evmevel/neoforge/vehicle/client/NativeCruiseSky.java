/*
 * Draws a flat, edge-faded terrain image beneath the local player's vehicle while it is viewed
 * from flight height. Terrain updates arrive through the NativeCruiseTerrain receiver hook and are
 * copied into a 32 by 32 dynamic texture bound to the vehicle being ridden. A client tick keeps
 * that binding alive and counts ticks once the vehicle leaves high flight. It clears everything
 * once the real chunks under and ahead of the vehicle have stayed compiled or a time limit passes.
 * The render hook draws the image right after the sky, and ready and arrivalRendered report
 * whether a frame was drawn for a given vehicle.
 */
package com.evmevel.neoforge.vehicle.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.evmevel.neoforge.mixin.SegmentedLevelRendererAccessor;
import com.evmevel.neoforge.mixin.SegmentedViewAreaInvoker;
import com.evmevel.neoforge.vehicle.NativeCruiseTerrain;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeCruiseSky {
	private static final ResourceLocation IMAGE = ResourceLocation.parse("evmevel:cruise_terrain");
	/**
	 * Texture and position fractions for the 4 by 4 vertex grid; the band from 0.12 to 0.88 is
	 * opaque and the outer strips fade to zero alpha.
	 */
	private static final float[] GRID = {0.0F, 0.12F, 0.88F, 1.0F};
	/**
	 * Ticks allowed outside high flight before the image is dropped, even if the chunks never
	 * compile.
	 */
	private static final int ARRIVAL_LIMIT = 60;
	/**
	 * Unmounted ticks tolerated before clearing, so a gap of up to 11 ticks keeps the image.
	 */
	private static final int MOUNT_RETRACK_LIMIT = 12;
	/**
	 * Consecutive compiled ticks after which the image is dropped; also the length of the alpha
	 * fade.
	 */
	private static final int FADE_TICKS = 6;
	private static NativeCruiseTerrain terrain;
	private static NativeGroundVehicle owner;
	private static DynamicTexture texture;
	private static boolean emitted;
	private static boolean arrivalEmitted;
	private static int arrivalTicks;
	private static int compiledTicks;
	private static int untrackedTicks;

	static {
		// Registers receive as the sink for terrain updates when this class initialises.
		NativeCruiseTerrain.receiver = NativeCruiseSky::receive;
	}

	private NativeCruiseSky() {
	}

	/** True once the terrain image has been drawn for this vehicle. */
	static boolean ready(NativeGroundVehicle vehicle) {
		return owner == vehicle && emitted;
	}

	/** True once the terrain image has been drawn for this vehicle outside high flight. */
	static boolean arrivalRendered(NativeGroundVehicle vehicle) {
		return owner == vehicle && arrivalEmitted;
	}

	private static void receive(NativeCruiseTerrain update) {
		Minecraft minecraft = Minecraft.getInstance();
		// Ignores updates for any vehicle other than the one the player currently rides.
		if (minecraft.player == null ||
				!(minecraft.player.getVehicle() instanceof NativeGroundVehicle vehicle) ||
				vehicle.getId() != update.vehicle()) {
			return;
		}
		if (texture == null) {
			// The texture is created on the first accepted update and reused until clear releases
			// it.
			texture = new DynamicTexture(32, 32, false);
			texture.setFilter(true, false);
			minecraft.getTextureManager().register(IMAGE, texture);
		}
		terrain = update;
		owner = vehicle;
		NativeImage pixels = texture.getPixels();
		for (int z = 0; z < 32; ++z) {
			for (int x = 0; x < 32; ++x) {
				// Pixels are row-major by z; each gets its low and high colour bytes swapped and
				// alpha forced opaque, so 0x123456 becomes 0xFF563412.
				int argb = update.pixels()[z * 32 + x];
				pixels.setPixelRGBA(x, z, 0xff000000 |
						(argb & 0xff) << 16 | argb & 0xff00 | argb >>> 16 & 0xff);
			}
		}
		texture.upload();
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		if (owner == null)
			return;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null) {
			clear();
			return;
		}
		var mounted = minecraft.player.getVehicle();
		if (!bindOwner(mounted)) {
			// Unmounted ticks are tolerated until the twelfth, while riding a different vehicle
			// clears at once.
			if (mounted == null && ++untrackedTicks < MOUNT_RETRACK_LIMIT)
				return;
			clear();
			return;
		}
		if (!inFlightView()) {
			clear();
			return;
		}
		// During high flight the arrival counters stay at zero; they only run once the vehicle is
		// out of high flight but above altitude 256.
		if (owner.highFlight()) {
			compiledTicks = 0;
			arrivalTicks = 0;
			arrivalEmitted = false;
			return;
		}
		// compiledTicks counts consecutive ticks with both target sections compiled and resets on
		// any miss.
		compiledTicks = destinationCompiled(minecraft) ? compiledTicks + 1 : 0;
		arrivalTicks++;
		if (arrivalTicks >= ARRIVAL_LIMIT || compiledTicks >= FADE_TICKS)
			clear();
	}

	/**
	 * Matches by UUID and rebinds owner to the current entity object, so a replaced entity with
	 * the same UUID keeps the image.
	 */
	private static boolean bindOwner(Entity mounted) {
		if (!(mounted instanceof NativeGroundVehicle vehicle) ||
				!owner.getUUID().equals(vehicle.getUUID())) {
			return false;
		}
		owner = vehicle;
		untrackedTicks = 0;
		return true;
	}

	private static boolean inFlightView() {
		return owner.highFlight() || owner.flightAltitude() > 256.0;
	}

	private static boolean destinationCompiled(Minecraft minecraft) {
		var areaSource = ((SegmentedLevelRendererAccessor)minecraft.levelRenderer).evmevel$segmentedViewArea();
		if (minecraft.level == null || areaSource == null)
			return false;

		var direction = owner.facing();
		// The probe point lies 16 blocks along the vehicle's facing, rotated by its yaw, so the
		// terrain ahead must be ready as well.
		Vec3 ahead = owner.position().add(owner.rotateLocalDirection(new Vec3(
				direction.getStepX() * 16.0D, 0.0D, direction.getStepZ() * 16.0D),
				owner.getYRot(), 0.0F, 0.0F));
		var areas = (SegmentedViewAreaInvoker)areaSource;
		return compiled(minecraft, areas, owner.blockPosition()) &&
				compiled(minecraft, areas, BlockPos.containing(ahead));
	}

	private static boolean compiled(Minecraft minecraft,
								   SegmentedViewAreaInvoker areas, BlockPos column) {
		LevelChunk chunk = minecraft.level.getChunkSource().getChunkNow(
				column.getX() >> 4, column.getZ() >> 4);
		if (chunk == null)
			return false;
		int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, column.getX(), column.getZ());
		// A column with no surface block has nothing to wait for, so it counts as compiled.
		if (top < minecraft.level.getMinBuildHeight())
			return true;
		BlockPos section = SectionPos.of(column.atY(top)).origin();
		var entry = areas.evmevel$segmentedSection(section);
		// The section found must be the one at this exact origin and must have been compiled at
		// least once.
		return entry != null && section.equals(entry.getOrigin()) &&
				entry.getCompiled() != SectionRenderDispatcher.CompiledSection.UNCOMPILED;
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		if (event.getLevel().isClientSide())
			clear();
	}

	private static void clear() {
		// Releasing the registered texture and nulling it makes the next update create a fresh
		// one.
		if (texture != null)
			Minecraft.getInstance().getTextureManager().release(IMAGE);
		terrain = null;
		owner = null;
		emitted = false;
		arrivalEmitted = false;
		untrackedTicks = 0;
		compiledTicks = 0;
		arrivalTicks = 0;
		texture = null;
	}

	@SubscribeEvent
	public static void draw(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || terrain == null ||
				owner == null || event.getCamera().getEntity() == null ||
				!bindOwner(event.getCamera().getEntity().getVehicle()) ||
				!inFlightView()) {
			return;
		}

		Minecraft minecraft = Minecraft.getInstance();
		// Side length of the drawn square in blocks: 12 per render-distance chunk, at least 40, so
		// 12 chunks gives 144.
		float world = Math.max(40, minecraft.options.getEffectiveRenderDistance() * 12);
		// Converts terrain units to drawn blocks; the image spans 32 samples of step units, so
		// with step 16 and world 144 the scale is 144 / 512 = 0.28125.
		double scale = world / (32.0 * terrain.step());
		// Skips drawing once the route position has drifted a third of the square from the image
		// centre, so a stale image stays hidden until a newer update arrives.
		if (Math.abs(owner.routeX() - terrain.x()) * scale >= world / 3.0F ||
				Math.abs(owner.routeZ() - terrain.z()) * scale >= world / 3.0F) {
			return;
		}

		Vec3 camera = event.getCamera().getPosition();
		// Camera-relative corner of the square: the image centre sits at the vehicle's physical
		// position plus the scaled route drift, then the corner is shifted back half a side.
		float left = (float)((terrain.x() - owner.routeX()) * scale - world / 2.0F + owner.getX() - camera.x);
		float front = (float)((terrain.z() - owner.routeZ()) * scale - world / 2.0F + owner.getZ() - camera.z);
		double viewport = owner.highFlight() ? owner.flightAltitude() : 256.0;
		// The plane sits below the vehicle by the scaled altitude, or by 256 once out of high
		// flight, but never closer than 5 blocks.
		float surface = (float)(-Math.max(5.0D, viewport * scale) + owner.getY() - camera.y);
		// Fades linearly over consecutive compiled ticks: 0 gives 255 and 3 gives 127; tick clears
		// at 6, before alpha reaches 0.
		int alpha = 255 * (FADE_TICKS - compiledTicks) / FADE_TICKS;
		Matrix4f pose = event.getModelViewMatrix();
		RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
		RenderSystem.setShaderTexture(0, IMAGE);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableCull();
		// Depth writes are off so world geometry drawn later covers the plane; the finally block
		// restores depth, cull and blend even if building throws.
		RenderSystem.depthMask(false);
		try {
			BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
					DefaultVertexFormat.POSITION_TEX_COLOR);
			// Nine quads over the 4 by 4 grid; only the centre quad has all four corners opaque.
			for (int z = 0; z < 3; z++) {
				for (int x = 0; x < 3; x++) {
					point(buffer, pose, left, surface, front, world, x, z, alpha);
					point(buffer, pose, left, surface, front, world, x, z + 1, alpha);
					point(buffer, pose, left, surface, front, world, x + 1, z + 1, alpha);
					point(buffer, pose, left, surface, front, world, x + 1, z, alpha);
				}
			}
			BufferUploader.drawWithShader(buffer.buildOrThrow());
			emitted = true;
			// Marks that a frame was drawn after leaving high flight, which arrivalRendered
			// reports.
			if (!owner.highFlight()) {
				arrivalEmitted = true;
			}
		} finally {
			RenderSystem.depthMask(true);
			RenderSystem.enableCull();
			RenderSystem.disableBlend();
		}
	}

	private static void point(BufferBuilder buffer, Matrix4f pose, float left, float surface,
							 float front, float world, int x, int z, int alpha) {
		float u = GRID[x];
		float v = GRID[z];
		// Vertices on the outer grid lines are transparent, so the border quads blend from zero to
		// full alpha.
		int opacity = x == 0 || z == 0 || x == 3 || z == 3 ? 0 : alpha;
		buffer.addVertex(pose, left + u * world, surface, front + v * world)
				.setUv(u, v)
				.setColor(255, 255, 255, opacity);
	}
}
