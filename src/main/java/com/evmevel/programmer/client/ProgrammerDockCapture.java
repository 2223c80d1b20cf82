/*
 * Swaps a wrapping RenderItem into the Minecraft instance so that, while a dock profile is
 * selected through select(), each FIXED-transform item draw records the current GL model-view
 * matrix into that profile and appends the profile to a case list. base() adds a second matrix and
 * the tile's block position to the same profile object, so it may run before or after that
 * profile's draw. Callers call select, then base and the single FIXED draw, then select with a
 * null facing. The static active field links these static hooks to the live capture. close() puts
 * the original renderer back, requires exactly 24 cases, and writes them to a file in the output
 * directory with a SHA-256 hex digest of their compact JSON.
 */
package com.evmevel.programmer.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmevel.programmer.ProgrammerTile;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderItem;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Wraps the client's item renderer to record the model-view matrix of each FIXED item draw per selected dock profile. */
@SideOnly(Side.CLIENT)
final class ProgrammerDockCapture implements AutoCloseable {
	/**
	 * Only the most recently constructed capture is reachable by select and base; close clears it.
	 */
	private static ProgrammerDockCapture active;

	private final Minecraft mc;
	private final File output;
	private final RenderItem original;
	/**
	 * The one non-static Minecraft field of type RenderItem, found by type rather than by name.
	 */
	private final Field field;
	private final JsonArray cases = new JsonArray();
	/**
	 * The profile currently selected; null means draws pass through unrecorded.
	 */
	private JsonObject profile;

	ProgrammerDockCapture(Minecraft minecraft, File outputDirectory) throws Exception {
		mc = minecraft;
		output = outputDirectory;
		original = minecraft.func_175599_af();
		Field found = null;
		// Exactly one matching field must exist; none, or two or more, abort construction before
		// anything is replaced.
		for (Field candidate : Minecraft.class.getDeclaredFields()) {
			if (candidate.getType() == RenderItem.class && !Modifier.isStatic(candidate.getModifiers())) {
				if (found != null) throw new IllegalStateException("Ambiguous item renderer field");
				found = candidate;
			}
		}
		if (found == null) throw new IllegalStateException("Missing item renderer field");
		field = found;
		field.setAccessible(true);
		// The overridden draw method hands each draw on to the original renderer, so what appears
		// on screen is unchanged.
		RenderItem wrapper = new RenderItem(minecraft.func_110434_K(), original.func_175037_a().func_178083_a(),
			minecraft.getItemColors()) {
			@Override public void func_181564_a(ItemStack stack, ItemCameraTransforms.TransformType transform) {
				if (profile != null && transform == ItemCameraTransforms.TransformType.FIXED) {
					// A profile joins cases on its first FIXED draw; a second draw in the same
					// profile would record two matrices for one case, so it fails instead.
					if (profile.has("matrix")) throw new IllegalStateException("Multiple item draws in isolated dock profile");
					profile.add("matrix", matrix());
					cases.add(profile);
				}
				original.func_181564_a(stack, transform);
			}
		};
		// From here until close, the Minecraft instance draws items through the wrapper.
		field.set(minecraft, wrapper);
		active = this;
	}

	static void select(EnumFacing facing, boolean chip, int slot) {
		if (active == null) return;
		// A null facing deselects, so later draws are not recorded.
		if (facing == null) { active.profile = null; return; }
		JsonObject entry = new JsonObject();
		entry.addProperty("facing", facing.name()); entry.addProperty("chip", chip); entry.addProperty("slot", slot);
		active.profile = entry;
	}

	/**
	 * Stores the model-view matrix current at the time of the call and the three integer
	 * coordinates of tile.func_174877_v(); does nothing when no capture or profile is active.
	 */
	static void base(ProgrammerTile tile) {
		if (active == null || active.profile == null) return;
		active.profile.add("base", matrix());
		JsonArray root = new JsonArray();
		root.add(tile.func_174877_v().func_177958_n());
		root.add(tile.func_174877_v().func_177956_o());
		root.add(tile.func_174877_v().func_177952_p());
		active.profile.add("root", root);
	}

	/**
	 * Stores each of the 16 floats as its raw int bits so the JSON holds exact values, e.g. 1.0f
	 * is written as 1065353216.
	 */
	private static JsonArray matrix() {
		FloatBuffer buffer = BufferUtils.createFloatBuffer(16);
		GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, buffer);
		JsonArray row = new JsonArray();
		for (int i = 0; i < 16; i++) row.add(Float.floatToRawIntBits(buffer.get(i)));
		return row;
	}

	/**
	 * The renderer is restored and active cleared before the count check, so a failed check still
	 * leaves the original renderer in place and writes no file.
	 */
	@Override public void close() throws Exception {
		field.set(mc, original);
		active = null;
		if (cases.size() != 24) throw new IllegalStateException("Incomplete actual dock profiles: " + cases.size());
		// The digest covers only the compact Gson JSON of cases, and each byte is written as two
		// lowercase hex digits; digest and cases are then saved together under golden and cases.
		String canonical = new Gson().toJson(cases);
		StringBuilder digest = new StringBuilder();
		for (byte value : MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)))
			digest.append(String.format(Locale.ROOT, "%02x", value & 0xff));
		JsonObject root = new JsonObject();
		root.addProperty("golden", digest.toString());
		root.add("cases", cases);
		Files.write(new File(output, "programmer-dock-gl-reference.json").toPath(),
			new Gson().toJson(root).getBytes(StandardCharsets.UTF_8));
		System.out.println("[evmevel][reprolab] programmer-dock-gl PASS actual-production-renderer profiles=24 golden=" + digest);
	}
}
