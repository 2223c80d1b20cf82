/*
 * Turns a data chip into something else, or something else into a data chip. activate checks for a
 * chip, then sends it to either scan or print, and shows any IllegalArgumentException message to
 * the acting player. scan copies the chip, writes map pixels or journal pages taken from the
 * second item into the copy, and then buffers it or puts it back in place of the original. print
 * builds a written book or a filled map from the chip's data. It releases the result only if the
 * chip, ink and paper stacks are unchanged, and then uses up one of each.
 */
package com.evmevel.appliance;

import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.machines.CoreLayout;
import com.evmevel.navigation.NavigationChip;
import com.evmevel.navigation.NavigationService;
import com.evmevel.navigation.SavedMapPixels;
import com.evmevel.programmer.CatalogChipData;
import com.evmevel.programmer.ChipJournal;
import com.evmevel.tiles.TileEntityChipAppliance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.material.MapColor;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemMap;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;
import net.minecraft.world.storage.MapData;

public final class ChipApplianceService {
	private ChipApplianceService() {}

	public static void activate(TileEntityChipAppliance tile, EntityPlayer actor) {
		ItemStack chip = tile.func_70301_a(0);
		if (!ChipJournal.isChip(chip)) {
			message(actor, "Insert a Data Chip.");
			return;
		}
		// Both branches report user errors by throwing IllegalArgumentException, so a bad input
		// ends the action with a message and nothing is changed.
		try {
			if (tile.scanner()) scan(tile, chip);
			else print(tile, chip, actor);
		} catch (IllegalArgumentException invalid) {
			message(actor, invalid.getMessage());
		}
	}

	/**
	 * A null actor means no player started the action, so the message is dropped.
	 */
	private static void message(EntityPlayer actor, String text) {
		if (actor != null) actor.func_146105_b(new TextComponentString(text), true);
	}

	/**
	 * Each entry i takes base colour i / 4 and shade i & 3, scaling every RGB channel by shade /
	 * 255. For example, i = 9 uses colour 2 with shade 220, so a channel of 200 becomes 200 * 220
	 * / 255 = 172. Indices 0 to 3 and missing colours get one fixed opaque value.
	 */
	public static int[] palette() {
		int[] result = new int[256];
		int[] shades = {180, 220, 255, 135};
		for (int i = 0; i < 256; i++) {
			MapColor color = MapColor.field_76281_a[i / 4];
			if (i < 4 || color == null) result[i] = 0xff121d29;
			else {
				int c = color.field_76291_p;
				int s = shades[i & 3];
				result[i] = 0xff000000 | ((c >> 16 & 255) * s / 255) << 16 |
						((c >> 8 & 255) * s / 255) << 8 | ((c & 255) * s / 255);
			}
		}
		return result;
	}

	private static void scan(TileEntityChipAppliance tile, ItemStack original) {
		ItemStack input = tile.func_70301_a(1);
		// The original stack is left untouched until the copy has been fully written, so a throw
		// partway through leaves the chip unchanged.
		ItemStack chip = original.func_77946_l();
		if (input.func_77973_b() == Items.field_151098_aY) {
			MapData map = (MapData) tile.func_145831_w().func_72943_a(MapData.class,
					"map_" + input.func_77960_j());
			if (map == null) throw new IllegalArgumentException("Map data is unavailable.");
			NavigationChip.writeMap(chip, new SavedMapPixels(Integer.toString(map.field_76200_c),
					map.field_76201_a, map.field_76199_b, map.field_76197_d, map.field_76198_e, palette()));
		} else if (input.func_77973_b() == Items.field_151164_bB) {
			NBTTagCompound book = input.func_77978_p();
			if (book == null) throw new IllegalArgumentException("This book is empty.");
			NBTTagList pages = book.func_150295_c("pages", 8);
			// The page-count and per-page length checks, together with boundedJson, limit the work
			// done before a page reaches the JSON parser.
			if (pages.func_74745_c() > 100) throw new IllegalArgumentException("Book has too many pages.");
			StringBuilder text = new StringBuilder();
			// Reading stops once 4096 characters are collected, but the page that crosses the
			// limit is appended whole; journal later drops everything past 4096.
			for (int i = 0; i < pages.func_74745_c() && text.length() < 4096; i++) {
				String json = pages.func_150307_f(i);
				if (json.length() > 32767 || !boundedJson(json))
					throw new IllegalArgumentException("Invalid book page.");
				ITextComponent page;
				try {
					page = ITextComponent.Serializer.func_150699_a(json);
				} catch (RuntimeException malformed) {
					throw new IllegalArgumentException("Invalid book page.");
				}
				if (page != null) {
					if (text.length() > 0) text.append('\n');
					text.append(page.func_150260_c());
				}
			}
			journal(chip, book.func_74779_i("title"), text.toString(), false);
		} else if (input.func_77973_b() == Items.field_151134_bR) {
			String[] words = {"klaatu", "berata", "niktu", "zyrax", "veldor", "mora",
					"xen", "ulthar", "qor", "esh", "talan", "vril"};
			StringBuilder text = new StringBuilder();
			// Random words are appended until the text reaches at least 360 characters, so the
			// result may run one word past that.
			while (text.length() < 360) {
				if (text.length() > 0) text.append(' ');
				text.append(words[tile.func_145831_w().field_73012_v.nextInt(words.length)]);
			}
			journal(chip, "Enchanted Notes", text.toString(), true);
		} else throw new IllegalArgumentException(
				"Place a map, written book or enchanted book on the Scanner.");
		// This is reached only after one of the three branches succeeds, because the final else
		// throws.
		if (tile.connectedOutput()) tile.bufferScan(chip);
		else tile.func_70299_a(0, chip);
	}

	// Rejects unbalanced JSON or JSON nested more than 32 levels deep before parsing it.
	private static boolean boundedJson(String json) {
		int depth = 0;
		boolean quote = false;
		boolean escape = false;
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (escape) escape = false;
			else if (c == '\\' && quote) escape = true;
			else if (c == '"') quote = !quote;
			else if (!quote) {
				if (c == '{' || c == '[') {
					if (++depth > 32) return false;
				} else if (c == '}' || c == ']') depth--;
			}
		}
		return depth == 0 && !quote;
	}

	/**
	 * The text is cut into exactly 8 slices of up to 512 characters. For example, 600 characters
	 * give 512 and 88, followed by six empty pages; anything past 4096 is lost.
	 */
	private static void journal(ItemStack chip, String title, String text, boolean enchanting) {
		String[] pages = new String[8];
		for (int i = 0; i < pages.length; i++) {
			int from = Math.min(text.length(), i * 512);
			int to = Math.min(text.length(), from + 512);
			pages[i] = text.substring(from, to);
		}
		ChipJournal.write(chip, true, title, pages);
		// The font key is set on the tag that ChipJournal.write has just filled in on the chip.
		if (enchanting) chip.func_77978_p().func_74778_a("JournalFont", "enchanting");
	}

	private static void print(TileEntityChipAppliance tile, ItemStack chip, EntityPlayer actor) {
		if (tile.func_70301_a(1).func_190926_b()
				|| tile.func_70301_a(2).func_190926_b()) {
			message(actor, "Add one ink sac and one paper per print.");
			return;
		}
		World world = tile.func_145831_w();
		boolean connected = tile.connectedOutput();
		// Without a connected output, the result is dropped as an item above the block, so that
		// space must be loaded and free of entities.
		if (!connected && (!world.func_175667_e(tile.func_174877_v().func_177984_a())
				|| !world.func_184144_a(null,
				new AxisAlignedBB(tile.func_174877_v().func_177984_a()).func_186664_h(0.1)).isEmpty())) {
			message(actor, "Clear the space above the Printer.");
			return;
		}

		// These copies are compared with the live stacks after spawning, so the output is kept
		// only if the inputs it was made from are still there unchanged.
		ItemStack expectedChip = chip.func_77946_l();
		ItemStack expectedInk = tile.func_70301_a(1).func_77946_l();
		ItemStack expectedPaper = tile.func_70301_a(2).func_77946_l();
		ItemStack result;
		if (ChipJournal.journal(chip)) {
			StringBuilder text = new StringBuilder();
			// Empty pages are skipped so that the gaps journal leaves after short text do not add
			// blank lines.
			for (int i = 0; i < 8; i++) {
				String page = ChipJournal.page(chip, i);
				if (!page.isEmpty()) {
					if (text.length() > 0) text.append('\n');
					text.append(page);
				}
			}
			result = book(ChipJournal.title(chip), ApplianceBookText.pages(text.toString()),
					actor == null ? "Example Press" : actor.func_70005_c_());
		} else if (NavigationChip.programmed(chip)) {
			if (!NavigationChip.inDimension(chip, world.field_73011_w.getDimension()))
				throw new IllegalArgumentException("Print this Navigation Chip in its saved dimension.");
			result = ItemMap.func_190906_a(world,
					NavigationChip.value(chip, "X"), NavigationChip.value(chip, "Z"),
					(byte) 0, true, false);
			MapData map = (MapData) world.func_72943_a(MapData.class,
					"map_" + result.func_77960_j());
			int[] colors = palette();
			// Zeroing the entries of missing colours makes PrinterPalette.nearest skip them.
			for (int i = 4; i < colors.length; i++)
				if (MapColor.field_76281_a[i / 4] == null) colors[i] = 0;
			PrinterPalette palette = new PrinterPalette(colors);
			SavedMapPixels saved = NavigationChip.savedMap(chip);
			// The map covers a 128 by 128 area centred on its stored centre. Pixel i sits at
			// column i & 127 and row i >> 7 from this corner.
			int minX = map.field_76201_a - 64;
			int minZ = map.field_76199_b - 64;
			// Terrain is sampled only when the saved pixels do not reach both opposite corners.
			// Otherwise every pixel is read from the saved map.
			boolean covered = saved != null && saved.contains(minX, minZ)
					&& saved.contains(minX + 127, minZ + 127);
			int[] terrain = covered ? null : NavigationService.printTerrain(world, minX, minZ);
			for (int i = 0; i < map.field_76198_e.length; i++) {
				int x = minX + (i & 127);
				int z = minZ + (i >> 7);
				int color = saved != null && saved.contains(x, z) ? saved.colorAt(x, z) : terrain[i];
				// These two values become index 0 instead of being matched to the nearest palette
				// colour.
				map.field_76198_e[i] = color == 0xff121d29 || color == 0xffb746b8
						? 0 : palette.pixel(color);
			}
			map.func_76185_a();
		} else if (CatalogChipData.catalog(chip)) {
			List<String> recipes = new ArrayList<>();
			for (String id : CatalogChipData.designs(chip))
				for (FrameMachineDesign design : FrameMachineDesign.all())
					if (id.equals(design.design) || id.equals(design.block)
							|| id.equals("evmevel:" + design.block)) {
						// frames starts at -1 because one bottom corner holds the core, which the
						// recipe text's step 4 says replaces a frame block.
						int w = design.width, h = design.height, d = design.depth;
						int frames = -1;
						CoreLayout layout = new CoreLayout(w, h, d, 2, 0, 0);
						for (int y = 0; y < h; y++)
							for (int x = 0; x < w; x++)
								for (int z = 0; z < d; z++)
									if (layout.frame(x, y, z)) frames++;
						recipes.add(design.design.replace('_', ' ')
								+ "\n\nMaterials: " + frames + " Programmable Blocks; 1 "
								+ design.block.replace('_', ' ') + ".\n\n"
								+ "1. Build a " + w + " x " + d + " solid base.\n"
								+ "2. Raise four corner pillars to " + h + " blocks high.\n"
								+ "3. Join their tops with a Programmable Block rim. "
								+ "Keep the sides, interior and roof center open.\n"
								+ "4. Replace one bottom corner with the core, facing outward.\n"
								+ "5. Right-click the core to form.");
					}
			List<String> pages = ApplianceBookText.recipes(recipes);
			if (pages.isEmpty())
				throw new IllegalArgumentException("This Catalog Chip has no printable multiblocks.");
			result = book("Multiblock Catalog", pages,
					actor == null ? "Example Press" : actor.func_70005_c_());
		} else throw new IllegalArgumentException("Insert a Journal, Navigation or Catalog Chip.");

		if (connected) {
			tile.bufferPrint(result);
			return;
		}
		EntityItem output = new EntityItem(world, tile.func_174877_v().func_177958_n() + 0.5,
				tile.func_174877_v().func_177956_o() + 1.15, tile.func_174877_v().func_177952_p() + 0.5, result);
		output.field_70159_w = output.field_70179_y = 0.0;
		output.field_70181_x = 0.18;
		output.func_174869_p();
		// If the item is not added to the world, nothing is consumed.
		if (!world.func_72838_d(output)) return;
		if (world.func_175625_s(tile.func_174877_v()) != tile
				|| !ItemStack.func_77989_b(expectedChip, tile.func_70301_a(0))
				|| !ItemStack.func_77989_b(expectedInk, tile.func_70301_a(1))
				|| !ItemStack.func_77989_b(expectedPaper, tile.func_70301_a(2))) {
			output.func_70106_y();
			return;
		}
		// Ink and paper are each reduced by one only after the output exists and all three inputs
		// matched.
		tile.func_70298_a(1, 1);
		tile.func_70298_a(2, 1);
		tile.publish();
	}

	private static ItemStack book(String title, List<String> pages, String author) {
		ItemStack result = new ItemStack(Items.field_151164_bB);
		NBTTagCompound tag = new NBTTagCompound();
		// An empty title falls back to a default. Title and author are cut to 32 and 40
		// characters, and at most 50 pages are written.
		tag.func_74778_a("title", ChipJournal.bounded(title.isEmpty() ? "Printed Journal" : title, 32));
		tag.func_74778_a("author", ChipJournal.bounded(author, 40));
		tag.func_74757_a("resolved", true);
		NBTTagList list = new NBTTagList();
		for (int i = 0; i < Math.min(50, pages.size()); i++)
			list.func_74742_a(new NBTTagString(ITextComponent.Serializer.func_150696_a(
					new TextComponentString(pages.get(i)))));
		tag.func_74782_a("pages", list);
		result.func_77982_d(tag);
		return result;
	}
}
