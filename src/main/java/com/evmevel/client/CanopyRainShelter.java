/*
 * Replaces the world's weather renderer with its own handler in two situations: while the player
 * rides a flying vehicle high up, where it draws nothing, and while a matching shader pack is on
 * and the player stands under fixed canopy glass in bad weather, where it draws its own rain and
 * snow columns. Each client tick at END re-evaluates both conditions against the current world and
 * installs or removes the single WEATHER handler, and world changes and unloads remove it. When
 * rendering, the handler re-checks the conditions per frame, wraps the draw in the shader's
 * weather pass via reflection, zeroes one uniform, and emits camera-facing quads batched by
 * texture.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockFixedCanopyGlass;
import com.evmevel.vehicle.EntityGroundVehicle;

import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.biome.Biome;
import net.minecraftforge.client.IRenderHandler;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** Takes over weather rendering while flying above the weather or sheltered under fixed canopy glass. */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class CanopyRainShelter {
	private static final ResourceLocation RAIN = new ResourceLocation("textures/environment/rain.png");
	private static final ResourceLocation SNOW = new ResourceLocation("textures/environment/snow.png");
	/**
	 * One-element buffer reused by every withoutWind call to read back the previous uniform value.
	 */
	private static final FloatBuffer VALUE = BufferUtils.createFloatBuffer(1);
	/**
	 * Null when the shader classes are absent or unusable, which disables the sheltered case
	 * entirely.
	 */
	private static final ShaderHooks SHADERS = ShaderHooks.find();
	/**
	 * The world whose provider may hold WEATHER; tracked so the handler can be removed from that
	 * exact world when it changes or unloads.
	 */
	private static WorldClient world;
	/**
	 * Counts frames whose weather draw was skipped by aboveWeather while func_72867_j was
	 * positive.
	 */
	private static long suppressedDraws;

	public static long suppressedDraws() {
		return suppressedDraws;
	}

	/**
	 * A single shared instance, so the identity comparisons in clear and tick can tell whether
	 * this class's handler is the one installed.
	 */
	private static final IRenderHandler WEATHER = new IRenderHandler() {
		@Override
		public void render(float partial, WorldClient view, Minecraft mc) {
			renderWeather(mc, view, partial);
		}
	};

	/** True when the precipitation height lies above the player and the block just below it is fixed canopy glass. */
	static boolean sheltered(WorldClient view, BlockPos player) {
		// A position that fails func_175667_e is never treated as sheltered.
		if (!view.func_175667_e(player)) return false;
		BlockPos roof = view.func_175725_q(player);
		// A roof at or below the player's own height means nothing is overhead, e.g. roof 64 with
		// player at 64 returns false.
		if (roof.func_177956_o() <= player.func_177956_o()) return false;
		// The block checked is the one directly below the returned position, i.e. the topmost
		// blocking block.
		return view.func_180495_p(roof.func_177977_b()).func_177230_c() instanceof BlockFixedCanopyGlass;
	}

	private static void clear() {
		// Only removes the handler when it is still this class's, so a renderer set by other code
		// is left in place.
		if (world != null && world.field_73011_w.getWeatherRenderer() == WEATHER) world.field_73011_w.setWeatherRenderer(null);
		world = null;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Both tick phases fire; acting only on END evaluates once per tick.
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.func_71410_x();
		WorldClient next = mc.field_71441_e;
		// On any world change the old world's handler is removed before the new world is tracked,
		// so no stale provider keeps WEATHER.
		if (next != world) {
			clear();
			world = next;
		}
		if (world == null) return;
		// The sheltered branch also needs shaders active and positive func_72867_j at partial 1,
		// so the replacement is installed only when there is weather to draw.
		boolean active = aboveWeather(mc) || (mc.field_71439_g != null && SHADERS != null
				&& SHADERS.active() && world.func_72867_j(1f) > 0f
				&& sheltered(world, mc.field_71439_g.func_180425_c()));
		IRenderHandler current = world.field_73011_w.getWeatherRenderer();
		// Installs only into an empty slot, never replacing another renderer; removal likewise
		// only touches WEATHER.
		if (active && current == null) world.field_73011_w.setWeatherRenderer(WEATHER);
		else if (!active && current == WEATHER) world.field_73011_w.setWeatherRenderer(null);
	}

	@SubscribeEvent
	public static void unload(WorldEvent.Unload event) {
		if (event.getWorld().field_72995_K) {
			// The clearing is queued through func_152344_a, and the task re-checks identity
			// because tick may already have switched to another world by the time it runs.
			Minecraft.func_71410_x().func_152344_a(() -> {
				if (world == event.getWorld()) clear();
			});
		}
	}

	/** Runs the draw with the shader's eyeBrightnessM2 uniform set to zero, then restores its value. */
	static void withoutWind(Runnable draw) {
		// The uniform is looked up in whatever program is bound; with no program or no such
		// uniform the draw runs unchanged.
		int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		int location = program == 0 ? -1 : GL20.glGetUniformLocation(program, "eyeBrightnessM2");
		if (location < 0) { draw.run(); return; }
		VALUE.clear();
		GL20.glGetUniform(program, location, VALUE);
		float previous = VALUE.get(0);
		GL20.glUniform1f(location, 0f);
		// Restoring in finally keeps the shader's uniform intact even when the draw throws.
		try { draw.run(); }
		finally {
			int active = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
			// glUniform writes to the bound program, so if the draw left another program bound,
			// the original is bound briefly to restore its value and then the draw's program is
			// rebound.
			if (active != program) GL20.glUseProgram(program);
			GL20.glUniform1f(location, previous);
			if (active != program) GL20.glUseProgram(active);
		}
	}

	/** True while riding a flying ground vehicle above altitude 256 in the overworld. */
	static boolean aboveWeather(Minecraft mc) {
		// The vehicle is read from func_184187_bx each time; all four conditions must hold, and
		// the altitude must be strictly above 256.
		return mc.field_71439_g != null && mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle
				&& mc.field_71439_g.field_71093_bK == 0
				&& ((EntityGroundVehicle)mc.field_71439_g.func_184187_bx()).flying()
				&& ((EntityGroundVehicle)mc.field_71439_g.func_184187_bx()).flightAltitude() > 256;
	}

	private static void renderWeather(Minecraft mc, WorldClient view, float partial) {
		// Drawing nothing here is how weather is hidden above the clouds; the counter only records
		// that a visible weather frame was skipped.
		if (aboveWeather(mc)) {
			if (view.func_72867_j(partial) > 0f) suppressedDraws++;
			return;
		}
		Entity camera = mc.func_175606_aa();
		// Conditions are re-checked per frame because the handler stays installed between ticks
		// while they may change.
		if (SHADERS == null || !SHADERS.active() || camera == null
				|| view.func_72867_j(partial) <= 0f) return;
		// The resource's close runs even if the draw throws, and the inner finally pairs
		// SHADERS.end and func_175072_h with the begin and func_180436_i calls made before it.
		try (TurntableRenderState ignored = new TurntableRenderState()) {
			mc.field_71460_t.func_180436_i();
			GlStateManager.func_179129_p();
			GlStateManager.func_179147_l();
			GlStateManager.func_179120_a(770, 771, 1, 0);
			GlStateManager.func_179092_a(516, 0.1f);
			GlStateManager.func_179132_a(false);
			GlStateManager.func_179140_f();
			SHADERS.begin();
			try { withoutWind(() -> columns(mc, view, camera, partial)); }
			finally {
				SHADERS.end();
				mc.field_71460_t.func_175072_h();
			}
		}
	}

	private static void columns(Minecraft mc, WorldClient view, Entity camera, float partial) {
		// Interpolates between previous and current position, e.g. previous x 10, current 12,
		// partial 0.25 gives 10.5.
		double cx = camera.field_70142_S + (camera.field_70165_t - camera.field_70142_S) * partial;
		double cy = camera.field_70137_T + (camera.field_70163_u - camera.field_70137_T) * partial;
		double cz = camera.field_70136_U + (camera.field_70161_v - camera.field_70136_U) * partial;
		int px = MathHelper.func_76128_c(cx), py = MathHelper.func_76128_c(cy), pz = MathHelper.func_76128_c(cz);
		// The grid is (2r+1)² columns: 441 for radius 10, 121 for radius 5.
		int radius = mc.field_71474_y.field_74347_j ? 10 : 5;
		float strength = view.func_72867_j(partial);
		double time = mc.field_71456_v.func_73834_c() + partial;
		BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
		int kind = -1;
		// Reseeded per column below, so each column gets the same offsets every frame.
		Random random = new Random();
		try {
			for (int z = pz - radius; z <= pz + radius; z++) {
				for (int x = px - radius; x <= px + radius; x++) {
					BlockPos at = new BlockPos(x, py, z);
					if (!view.func_175667_e(at)) continue;
					Biome biome = view.func_180494_b(at);
					if (!biome.func_76738_d() && !biome.func_76746_c()) continue;
					int roof = view.func_175725_q(at).func_177956_o();
					// Columns run from the roof up to the camera band; e.g. py 64, radius 10, roof
					// 70 gives low 70 and high 74, and a roof above 74 makes both equal and skips
					// the column.
					int low = Math.max(py - radius, roof), high = Math.max(py + radius, roof);
					if (low == high) continue;
					boolean snow = biome.func_180626_a(at) < 0.15f;
					int next = snow ? 1 : 0;
					// Rain and snow use different textures, so the current batch is flushed and a
					// new one started only when the kind changes between columns.
					if (next != kind) {
						if (kind >= 0) Tessellator.func_178181_a().func_78381_a();
						kind = next;
						mc.func_110434_K().func_110577_a(snow ? SNOW : RAIN);
						b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181704_d);
						// All vertices below use world coordinates; this offset makes them
						// camera-relative and is reset in the finally block.
						b.func_178969_c(-cx, -cy, -cz);
					}
					// Half-block-wide quad turned horizontally towards the camera.
					double dx = x + 0.5 - cx, dz = z + 0.5 - cz;
					double length = Math.sqrt(dx * dx + dz * dz);
					// The offset is perpendicular to the horizontal line to the camera, e.g. dx 3,
					// dz 4 gives length 5, vx -0.4, vz 0.3; a camera at the column centre falls
					// back to an x-aligned quad.
					double vx = length < 1e-6 ? 0.5 : -dz / length * 0.5;
					double vz = length < 1e-6 ? 0.0 : dx / length * 0.5;
					// Depends only on x and z, so each column's scroll speed and texture offset
					// stay stable over time.
					long seed = (long)x * x * 3121 + x * 45238971L ^ (long)z * z * 418711 + z * 13761L;
					random.setSeed(seed);
					double scroll = snow
							? -0.01 * time
							: -(Math.floorMod((long)time + seed, 32L) + partial) / 32.0
									* (3.0 + random.nextDouble());
					double u = snow ? random.nextDouble() + time * 0.01 * random.nextGaussian() : 0.0;
					// Fades from full strength at the camera to half strength at or beyond the
					// radius, e.g. length 5 with radius 10 gives 0.75 × strength.
					float alpha = (float)(((1.0 - Math.min(1.0, length / radius)) * 0.5 + 0.5) * strength);
					int light = view.func_175626_b(new BlockPos(x, Math.max(roof, py), z), 0);
					// Snow moves three quarters of the sampled value towards the fixed constant's
					// light level.
					if (snow) light = (light * 3 + 0xF000F0) / 4;
					// The v coordinate is y × 0.25 plus scroll, so the texture repeats every four
					// blocks vertically.
					vertex(b, x + .5 - vx, high, z + .5 - vz, u, high * .25 + scroll, alpha, light);
					vertex(b, x + .5 + vx, high, z + .5 + vz, u + 1.0, high * .25 + scroll, alpha, light);
					vertex(b, x + .5 + vx, low, z + .5 + vz, u + 1.0, low * .25 + scroll, alpha, light);
					vertex(b, x + .5 - vx, low, z + .5 - vz, u, low * .25 + scroll, alpha, light);
				}
			}
			if (kind >= 0) Tessellator.func_178181_a().func_78381_a();
		} finally {
			b.func_178969_c(0, 0, 0);
		}
	}

	private static void vertex(BufferBuilder b, double x, double y, double z, double u, double v, float alpha, int light) {
		b.func_181662_b(x, y, z).func_187315_a(u, v).func_181666_a(1f, 1f, 1f, alpha)
				.func_187314_a(light >>> 16, light & 0xFFFF).func_181675_d();
	}

	private static final class ShaderHooks {
		/**
		 * Resolved once so the per-frame calls below only invoke and never look up.
		 */
		final Method active, name, begin, end;
		ShaderHooks() throws ReflectiveOperationException {
			Class<?> config = Class.forName("Config"), shaders = Class.forName("net.optifine.shaders.Shaders");
			active = config.getMethod("isShaders");
			name = shaders.getMethod("getShaderPackName");
			begin = shaders.getMethod("beginWeather");
			end = shaders.getMethod("endWeather");
		}
		/**
		 * A missing class means the shader mod is absent and is silent; any other reflective or
		 * linkage failure is logged once, and either way the hooks are null.
		 */
		static ShaderHooks find() {
			try { return new ShaderHooks(); }
			catch (ClassNotFoundException absent) { return null; }
			catch (ReflectiveOperationException | LinkageError unsupported) {
				EvmeVel.logger.warn("Canopy rain shelter shader hook unavailable", unsupported);
				return null;
			}
		}
		boolean active() {
			try {
				// Requires both shaders enabled and a pack name containing the checked substring
				// in any case; a failing call reads as inactive rather than throwing.
				return Boolean.TRUE.equals(active.invoke(null))
						&& String.valueOf(name.invoke(null)).toLowerCase(Locale.ROOT).contains("complementary");
			} catch (ReflectiveOperationException error) { return false; }
		}
		void begin() {
			// Unlike active, a failing begin or end throws, which stops the draw rather than
			// leaving the pass half-entered.
			try { begin.invoke(null); }
			catch (ReflectiveOperationException e) { throw new IllegalStateException("Cannot enter canopy weather pass", e); }
		}
		void end() {
			try { end.invoke(null); }
			catch (ReflectiveOperationException e) { throw new IllegalStateException("Cannot leave canopy weather pass", e); }
		}
	}

	private CanopyRainShelter() { }
}
