/*
 * Exercises the texture picker list and the programmable trapdoor dialogs inside a running client,
 * throwing IllegalStateException at the first failed expectation and printing a PASS line
 * otherwise. run drives HousingTextureList instances built from a synthetic option list through
 * search, scrolling and selection, reading private state by reflection, then calls
 * trapdoorDialogs. That method places each trapdoor in a one-cell vehicle view, renders its leaf
 * offscreen through trapdoorArt, and opens its dialog at two sizes to check layout, writing PNG
 * shots to the output directory.
 */
package com.evmevel.client;

import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableDiagonalTrapdoor;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.inventory.Container;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.opengl.GL11;

final class TextureSearchRuntimeChecks {
	static void run(Minecraft mc, File output) throws Exception {
		DiagonalSurfaceChecks.run();
		// Thirty "Cyan rail" options share the Frame/Company category and one Red panel (index 30)
		// sits alone in Materials, so each filter can be judged by row count.
		List<HousingTextureList.Option> entries = new ArrayList<HousingTextureList.Option>();
		for (int i = 0; i < 30; i++) entries.add(new HousingTextureList.Option(i,
				"Cyan rail " + i, "Frame/Company", "minecraft:blocks/stone"));
		entries.add(new HousingTextureList.Option(30, "Red panel", "Materials",
				"minecraft:blocks/stone"));
		HousingTextureList list = new HousingTextureList(10, 10, 150, 30, 8, entries)
				.visibleRows(6);
		HousingTextureList tiny = new HousingTextureList(10, 10, 150, 30, 8, entries)
				.visibleRows(2);
		// With only two visible rows, a click at y 36 must still pick option 30, the lone
		// Materials entry, rather than landing on the pinned category heading.
		require(tiny.click(15, 36, 0) && tiny.picked() && tiny.selected() == 30,
				"single material row hidden behind pinned category");
		Set<?> expanded = new HashSet<Object>((Set<?>) field(list, "expanded"));
		list.searchClick(16, 16, 0);
		type(list, "CYAN company");
		// "CYAN company" must match case-insensitively across label and category: all 30 Cyan rail
		// entries have "cyan" in the label and "Company" in the category, while Red panel matches
		// neither word, giving exactly 30 rows.
		require(((List<?>) field(list, "rows")).size() == 30,
				"case-insensitive multiword label/category search across collapsed categories");
		require(list.selected() == 30, "filter changed saved material selection");
		require(list.wheel(20, 40, -120), "filtered wheel scrolling");
		require(list.click(162, 45, 0) && list.drag(110), "filtered scrollbar drag");
		list.release();
		require(((Integer) field(list, "scroll")).intValue() > 0,
				"filtered scrollbar failed to move");
		list.searchClick(16, 16, 0);
		clear(list);
		type(list, "zznomatchingart");
		require(((List<?>) field(list, "rows")).isEmpty(),
				"empty result retained unrelated material rows");
		clear(list);
		require(((Set<?>) field(list, "expanded")).equals(expanded),
				"clearing search changed category expansion");
		require(list.selected() == 30, "clearing search changed selection");
		type(list, "rail");
		// keepView carries view state from the old list, so the rebuilt list must still hold the
		// "rail" search text.
		HousingTextureList rebuilt = new HousingTextureList(10, 10, 150, 30, 8, entries)
				.visibleRows(6).keepView(list);
		require(((GuiTextField) field(rebuilt, "search")).func_146179_b().equals("rail"),
				"rebuild discarded search");
		// While search is focused, 'e' with key code 18 must be consumed so it never reaches the
		// inventory hotkey, whereas Escape (char 27, code 1) must return false so the screen can
		// still close.
		require(rebuilt.searchKey('e', 18), "inventory hotkey escaped focused search");
		require(!rebuilt.searchKey((char)27, 1), "Escape cannot close picker");
		// The trapdoor picker built for this frame's screen index must list it under its local
		// index.
		int frame = ScreenHousingTextures.screenIndex(
				"frames/frames-screen-full/frame_bolted_1254");
		HousingTextureList trapdoors = HousingTextureList.forTrapdoors(0, 10, 10, 150, frame);
		require(((Map<?,?>) field(trapdoors, "options"))
				.containsKey(ScreenHousingTextures.localIndex(frame)),
				"trapdoor picker missing authored Frame artwork");
		trapdoorDialogs(mc, output, frame);
		System.out.println("[evmevel][reprolab] texture-search PASS"
				+ " collapsed-categories case-fold multiword empty clear selected-preserved"
				+ " rebuild inventory-hotkey wheel drag trapdoor-frames compact-framebuffers");
	}

	private static void trapdoorDialogs(Minecraft mc, File output, int frame)
			throws Exception {
		// Saves the open GuiScreen and the player's Container so the finally block puts both back
		// even when a check throws mid-loop.
		GuiScreen previous = mc.field_71462_r;
		Container old = mc.field_71439_g.field_71070_bA;
		try {
			for (String id : new String[]{"programmable_trapdoor",
					"programmable_diagonal_trapdoor"}) {
				Block block = Block.func_149684_b("evmevel:" + id);
				TileEntity seed = block.createTileEntity(mc.field_71441_e,
						block.func_176223_P());
				VehicleWorld view = new VehicleWorld(mc.field_71441_e,
						VehicleStructure.display(Collections.singletonList(
								new VehicleStructure.Cell(BlockPos.field_177992_a,
										block.func_176223_P(), seedTag(seed, frame)))));
				TileEntityProgrammableTrapdoor tile =
						(TileEntityProgrammableTrapdoor) view.func_175625_s(BlockPos.field_177992_a);
				trapdoorArt(mc, output, tile, block.func_176223_P(),
						id + "_frame");
				// Only the diagonal trapdoor gets extra renders: its tag is rewritten with
				// housingTexture 0 and TrapdoorPosition 1 and reloaded, then drawn with layout 0
				// and layout 1 as the _square_stretch and _square_tile shots.
				if (id.contains("diagonal")) {
					NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
					tag.func_74768_a("housingTexture", 0);
					tag.func_74768_a("TrapdoorPosition", 1);
					tile.func_145839_a(tag);
					tile.setTextureLayout(0);
					trapdoorArt(mc, output, tile, block.func_176223_P(),
							id + "_square_stretch");
					tile.setTextureLayout(1);
					trapdoorArt(mc, output, tile, block.func_176223_P(),
							id + "_square_tile");
				}
				for (int[] size : new int[][]{{320, 240}, {460, 340}}) {
					GuiProgrammableTrapdoor gui = new GuiProgrammableTrapdoor(tile);
					gui.field_147002_h.field_75152_c = -246;
					mc.func_147108_a(gui);
					gui.func_146280_a(mc, size[0], size[1]);
					HousingTextureList picker =
							(HousingTextureList) field(gui, "textures");
					FrameFramebufferChecks.renderDialog(mc, gui,
							new File(output, "shot_search_" + id + "_" + size[0] + ".png"),
							-1, -1);
					GuiTextField search = (GuiTextField) field(picker, "search");
					picker.searchClick(search.field_146209_f + 4, search.field_146210_g + 4, 0);
					type(picker, "frame");
					// The search box must start at least 54 pixels below the dialog top and end
					// more than 26 pixels above its bottom, the margins the messages tie to the
					// heading and Done.
					require(search.field_146210_g >= gui.getGuiTop() + 54
							&& search.field_146210_g + search.field_146219_i
								< gui.getGuiTop() + gui.getYSize() - 26,
							"search overlaps heading or Done");
					require(((Integer) field(picker, "count")).intValue() >= 1,
							"compact search leaves no material rows");
					// Rows count 22 pixels each: a list at y 100 showing 3 rows ends at 166, which
					// must not pass guiTop plus ySize minus 26.
					require(((Integer) field(picker, "y")).intValue()
							+ ((Integer) field(picker, "count")).intValue() * 22
							<= gui.getGuiTop() + gui.getYSize() - 26,
							"compact material list overlaps Done");
					FrameFramebufferChecks.renderDialog(mc, gui,
							new File(output, "shot_search_" + id + "_filtered_"
									+ size[0] + ".png"), -1, -1);
				}
			}
		} finally {
			mc.func_147108_a(previous);
			mc.field_71439_g.field_71070_bA = old;
		}
	}

	private static NBTTagCompound seedTag(TileEntity seed, int frame) {
		NBTTagCompound tag = seed.func_189515_b(new NBTTagCompound());
		tag.func_74768_a("housingTexture", frame);
		return tag;
	}

	private static void trapdoorArt(Minecraft mc, File output,
			TileEntityProgrammableTrapdoor tile, net.minecraft.block.state.IBlockState state,
			String name) throws Exception {
		// Both matrix stacks are pushed before the try and popped in finally, modelview first and
		// then projection, so the client's matrices survive a failed check.
		Framebuffer fb = new Framebuffer(256, 256, true);
		GlStateManager.func_179128_n(5889);
		GlStateManager.func_179094_E();
		GlStateManager.func_179096_D();
		GlStateManager.func_179130_a(-0.15D, 1.55D, -0.15D, 1.55D, -16.0D, 16.0D);
		GlStateManager.func_179128_n(5888);
		GlStateManager.func_179094_E();
		try (TurntableRenderState saved = new TurntableRenderState()) {
			fb.func_147610_a(true);
			GlStateManager.func_179096_D();
			// The clear colour 0.125, 0.1875, 0.25 reads back as 0x203040 (32, 48, 64 of 255), the
			// value the pixel count below treats as background.
			GlStateManager.func_179082_a(0.125F, 0.1875F, 0.25F, 1.0F);
			GlStateManager.func_179086_m(16640);
			GlStateManager.func_179126_j();
			GlStateManager.func_179129_p();
			GlStateManager.func_179140_f();
			mc.field_71460_t.func_175072_h();
			GlStateManager.func_179141_d();
			GlStateManager.func_179092_a(516, 0.1F);
			GlStateManager.func_179131_c(1, 1, 1, 1);
			GlStateManager.func_179114_b(
					tile instanceof TileEntityProgrammableDiagonalTrapdoor ? -45.0F : -90.0F,
					1.0F, 0.0F, 0.0F);
			mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
			BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
			buffer.func_178969_c(0, 0, 0);
			buffer.func_181668_a(7, BlockSurfaceFormat.get());
			TEProgrammableTrapdoor.drawConfiguredLeaf(buffer,
					mc.func_147117_R().func_110572_b(ScreenHousingTextures.fullTexture(
							tile.getHousingTexture())),
					tile, state, 0.0D, 0x00F000F0);
			Tessellator.func_178181_a().func_78381_a();
			GL11.glFinish();
			BufferedImage image = ScreenShotHelper.func_186719_a(256, 256, fb);
			int pixels = 0;
			// Counts pixels whose RGB differs from the background; more than 1500 of the 65536
			// must differ or the artwork counts as missing.
			for (int py = 0; py < 256; py++) for (int px = 0; px < 256; px++)
				if ((image.getRGB(px, py) & 0xFFFFFF) != 0x203040) pixels++;
			require(pixels > 1500, "trapdoor artwork missing from framebuffer: " + name);
			ImageIO.write(image, "png", new File(output, "shot_search_" + name + ".png"));
		} finally {
			GlStateManager.func_179121_F();
			GlStateManager.func_179128_n(5889);
			GlStateManager.func_179121_F();
			GlStateManager.func_179128_n(5888);
			fb.func_147608_a();
			mc.func_147110_a().func_147610_a(true);
		}
	}

	private static void type(HousingTextureList list, String value) {
		for (char ch : value.toCharArray()) require(list.searchKey(ch, 0),
				"search input not consumed");
	}

	/**
	 * Setting the text directly bypasses searchKey, so a space and then key code 14 are sent
	 * afterwards to push edits through the list's own key path.
	 */
	private static void clear(HousingTextureList list) throws Exception {
		GuiTextField search = (GuiTextField) field(list, "search");
		search.func_146195_b(true);
		search.func_146180_a("");
		list.searchKey(' ', 0);
		list.searchKey((char)0, 14);
	}

	/**
	 * Only fields declared on the object's exact runtime class are found; a name declared in a
	 * superclass throws NoSuchFieldException.
	 */
	private static Object field(Object value, String name) throws Exception {
		java.lang.reflect.Field f = value.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(value);
	}

	private static void require(boolean ok, String message) {
		if (!ok) throw new IllegalStateException("Texture search: " + message);
	}
}
