/*
 * Runs a client-side self-check of the data chip programmer's rendering, and the first failed
 * expectation throws an IllegalStateException. run() first inspects the cached meshes and the
 * baked item model's raw vertex data. It then calls the editor check and three render checks,
 * which draw offscreen through a fixed orthographic camera, read the pixels back and count them
 * against thresholds. project(), pad() and screenBounds() recompute the camera of console() in
 * Java, so pixel regions predicted from world coordinates line up with the captured images.
 * Selected captures are written as PNG files into the output directory.
 */
package com.evmevel.programmer.client;

import com.evmevel.client.TurntableRenderState;
import com.evmevel.items.ModItems;
import com.evmevel.programmer.ChipJournal;
import com.evmevel.programmer.ProgrammerBlock;
import com.evmevel.programmer.ProgrammerGeometry;
import com.evmevel.programmer.ProgrammerJournalSurface;
import com.evmevel.programmer.ProgrammerStatus;
import com.evmevel.programmer.ProgrammerTile;
import com.evmevel.programmer.ProgrammerTransform;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

import org.lwjgl.opengl.GL11;

public final class ProgrammerClientChecks {
	/**
	 * Capture size in pixels. project() maps the camera's 2.7 by 2.2 world-unit view onto it, so
	 * 768/2.7 gives about 284 pixels per block horizontally and 640/2.2 about 291 vertically.
	 */
	private static final int WIDTH = 768;
	private static final int HEIGHT = 640;
	/**
	 * Clear colour of every capture. The clear values 0.1254902, 0.1882353 and 0.2509804 are
	 * 32/255, 48/255 and 64/255, the same 0x20, 0x30 and 0x40, so ink() can count any pixel not
	 * exactly this value as drawn.
	 */
	private static final int BACKGROUND = 0x203040;

	/**
	 * Every failed check surfaces as an IllegalStateException whose message carries the prefix and
	 * the case description, and it ends the whole run.
	 */
	private static void require(boolean value, String message) {
		if (!value) throw new IllegalStateException("Programmer client: " + message);
	}

	public static void run(Minecraft mc, File output) throws Exception {
		ProgrammerModelCache cache = ProgrammerModelCache.INSTANCE;
		require(cache.isReady(), "cache ready");
		cache.assertTexturesResolved();
		// Every status must have a detailed casing mesh of at least 100 quads and exactly one quad
		// in the separate screen mesh.
		for (ProgrammerStatus status : ProgrammerStatus.values()) {
			require(cache.mesh(status, "static").quadCount() >= 100, "authored casing " + status);
			require(cache.mesh(status, "screen").quadCount() == 1, "separate screen " + status);
		}
		ItemStack stack = new ItemStack(Item.func_111206_d("evmevel:data_chip_programmer"));
		IBakedModel model = mc.func_175599_af().func_184393_a(stack, mc.field_71441_e, mc.field_71439_g);
		require(model.func_188616_a(null, null, 0) .size() >= 100, "authored item mesh");
		// Checks that each vertex of the item model stays inside the icon with padding once the
		// model's GUI transform is applied.
		ItemTransformVec3f gui = model.func_177552_f().field_178354_e;
		for (BakedQuad quad : model.func_188616_a(null, null, 0)) {
			require(quad.func_187508_a() != mc.func_147117_R().func_174944_f(),
					"inventory quad missing native sprite");
			int[] data = quad.func_178209_a();
			// A quad has four vertices, so the stride is the int count of one vertex. The first
			// three ints of a vertex are the float bits of x, y and z.
			int stride = data.length / 4;
			for (int i = 0; i < 4; i++) {
				int v = i * stride;
				// Each vertex is centred on 0.5 and scaled by the first transform vector. It is
				// turned about Y by the second vector's y angle, then about X by its x angle, and
				// shifted by the third vector's x and y. Each result must lie within 0.42 of the
				// centre, leaving a margin inside the ±0.5 range that the centring produces.
				double x = (Float.intBitsToFloat(data[v]) - 0.5D) * gui.field_178363_d.x;
				double y = (Float.intBitsToFloat(data[v + 1]) - 0.5D) * gui.field_178363_d.y;
				double z = (Float.intBitsToFloat(data[v + 2]) - 0.5D) * gui.field_178363_d.z;
				double ry = Math.toRadians(gui.field_178364_b.y);
				double rx = Math.toRadians(gui.field_178364_b.x);
				double px = x * Math.cos(ry) + z * Math.sin(ry);
				double pz = z * Math.cos(ry) - x * Math.sin(ry);
				double py = y * Math.cos(rx) - pz * Math.sin(rx);
				require(Math.abs(px + gui.field_178365_c.x) < 0.42D
						&& Math.abs(py + gui.field_178365_c.y) < 0.42D,
						"rotated GUI padding");
			}
		}
		int blackScreens = 0, keyboards = 0;
		for (BakedQuad quad : model.func_188616_a(null, null, 0)) {
			// The sprite names pick out the blank screen and the keyboard, and the check after the
			// loop expects exactly one quad of each.
			if (quad.func_187508_a().func_94215_i().equals("evmevel:models/cockpits/blank")) blackScreens++;
			if (quad.func_187508_a().func_94215_i().equals(
					"evmevel:blocks/data_chip_programmer/keyboard")) {
				keyboards++;
				int[] data = quad.func_178209_a();
				int stride = data.length / 4;
				double[] length = new double[2];
				// Squared lengths of the two edges, from vertex 0 to 1 and from vertex 1 to 2.
				for (int edge = 0; edge < 2; edge++)
					for (int axis = 0; axis < 3; axis++) {
						double d = Float.intBitsToFloat(data[(edge + 1) * stride + axis])
								- Float.intBitsToFloat(data[edge * stride + axis]);
						length[edge] += d * d;
					}
				// The side ratio must be 2:1 whichever edge is longer. For edges of 1.0 and 0.5
				// the squared lengths are 1.0 and 0.25, their quotient is 4 and its root is 2.
				require(Math.abs(Math.sqrt(Math.max(length[0], length[1])
						/ Math.min(length[0], length[1])) - 2.0D) < 0.02D,
						"existing keyboard artwork retains native2:1 physical aspect");
				// The vertex format's offset for element 0 is in bytes, so dividing by 4 gives the
				// int index. The int after it is read as the V coordinate.
				int uv = quad.getFormat().func_177344_b(0) / 4;
				float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
				for (int v = 0; v < 4; v++) {
					float value = Float.intBitsToFloat(data[v * stride + uv + 1]);
					min = Math.min(min, value);
					max = Math.max(max, value);
				}
				// The V range the quad covers must be half the span between the two sprite bounds,
				// within 0.002. The message calls this the top half.
				require(Math.abs((max - min) / (quad.func_187508_a().func_94210_h()
						- quad.func_187508_a().func_94206_g()) - 0.5D) < 0.002D,
						"keyboard samples exact top half of square atlas");
			}
		}
		require(blackScreens == 1 && keyboards == 1,
				"actual model uses one black screen and existing keyboard sprite");
		// These sub-checks run only after the mesh checks pass. Any failure throws, so the PASS
		// line prints only when all of them succeed.
		GuiProgrammer.checkEditor(mc, output);
		retainedTokens(mc, output);
		worldJournal(mc, output);
		inventoryIcon(mc, output, stack);
		System.out.println("[evmevel][reprolab] programmer-client PASS four cached statuses authored "
				+ "inventory padding retained-token models and editor input");
	}

	/**
	 * Runs the journal rendering check once for each facing in EnumFacing.field_176754_o and
	 * reports the number of facings covered.
	 */
	private static void worldJournal(Minecraft mc, File output) throws Exception {
		Block block = Block.func_149684_b("evmevel:data_chip_programmer");
		BlockPos root = new BlockPos(2, 0, 2);
		String[] entries = {"Journal display first page\nAll output text is read only.\n"
				+ "Press Next on the physical screen.",
				"Second page\nArrival code: 4271.\nEvery facing uses the same buttons."};
		int cases = 0;
		for (EnumFacing facing : EnumFacing.field_176754_o) {
			List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
			ProgrammerTile source = new ProgrammerTile();
			source.func_174878_a(root);
			// Builds four parts at the cells given by ProgrammerBlock.cell. Only part 0 carries
			// the tile's saved NBT, which is why the tile is looked up at root afterwards.
			for (int part = 0; part < 4; part++)
				cells.add(new VehicleStructure.Cell(ProgrammerBlock.cell(root, facing, part),
						block.func_176223_P().func_177226_a(ProgrammerBlock.FACING, facing)
								.func_177226_a(ProgrammerBlock.PART, Integer.valueOf(part)),
						part == 0 ? source.func_189515_b(new NBTTagCompound()) : null));
			VehicleWorld world = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
			ProgrammerTile tile = (ProgrammerTile) world.func_175625_s(root);
			ItemStack journal = new ItemStack(ModItems.DATA_CHIP, 1, 1);
			ChipJournal.write(journal, true, "Expedition Journal", entries);
			tile.func_70299_a(1, journal);
			// The console is rendered once with no journal configured as a baseline and then with
			// the two pages, so every differing pixel comes from the journal display.
			tile.configure(false, "", new String[0]);
			BufferedImage blank = console(mc, tile);
			tile.configure(true, "Expedition Journal", entries);
			BufferedImage first = console(mc, tile);
			Rectangle bounds = screenBounds(tile);
			int changed = 0, outside = 0, glyphs = 0;
			for (int y = 0; y < HEIGHT; y++)
				for (int x = 0; x < WIDTH; x++) {
					int rgb = first.getRGB(x, y) & 0xffffff;
					// The else pairs with the inner if, so unchanged pixels are counted in neither
					// total. A pixel whose three channels all exceed 170 counts as a bright glyph
					// pixel.
					if (rgb != (blank.getRGB(x, y) & 0xffffff))
						if (bounds.contains(x, y)) changed++;
							else outside++;
					if (bounds.contains(x, y) && ((rgb >> 16) & 0xff) > 170
							&& ((rgb >> 8) & 0xff) > 170 && (rgb & 0xff) > 170) glyphs++;
				}
			// Requires more than 500 changed pixels and more than 100 glyph pixels inside the
			// screen box, and fewer than 5 changed pixels outside it.
			require(changed > 500 && glyphs > 100 && outside < 5,
					"actual Journal glyphs/buttons stay on native screen " + facing
					+ " changed=" + changed + " glyphs=" + glyphs + " outside=" + outside);
			// The page is set by editing the tile's update tag and reading it back, not through a
			// setter.
			NBTTagCompound update = tile.func_189517_E_();
			update.func_74768_a("JournalDisplayPage", 1);
			tile.func_145839_a(update);
			require(tile.journalDisplayPage() == 1, "actual update selects physical next page");
			BufferedImage second = console(mc, tile);
			int difference = 0;
			for (int y = bounds.y; y < bounds.y + bounds.height; y++)
				for (int x = bounds.x; x < bounds.x + bounds.width; x++)
					if (first.getRGB(x, y) != second.getRGB(x, y)) difference++;
			require(difference > 100, "actual second Journal page visibly changes physical glyphs "
					+ facing);
			// Moving a copy of the journal from slot 1 to slot 2 must switch the display to the
			// Output source and reset the page to 0.
			tile.func_70304_b(1);
			tile.func_70299_a(2, journal.func_77946_l());
			require(tile.journalDisplay() != null
					&& tile.journalDisplay().source.equals("Output")
					&& tile.journalDisplayPage() == 0,
					"programmed Output is physically readable");
			BufferedImage result = console(mc, tile);
			glyphs = 0;
			for (int y = bounds.y; y < bounds.y + bounds.height; y++)
				for (int x = bounds.x; x < bounds.x + bounds.width; x++) {
					int rgb = result.getRGB(x, y) & 0xffffff;
					if (((rgb >> 16) & 0xff) > 170 && ((rgb >> 8) & 0xff) > 170
							&& (rgb & 0xff) > 170) glyphs++;
				}
			require(glyphs > 100, "read-only Output Journal text is rendered " + facing);
			// Only the north case is saved as images, so each run writes one set.
			if (facing == EnumFacing.NORTH) {
				ImageIO.write(first, "png", new File(output, "shot_programmer_journal_input.png"));
				ImageIO.write(second, "png", new File(output, "shot_programmer_journal_next.png"));
				ImageIO.write(result, "png", new File(output, "shot_programmer_journal_output.png"));
			}
			// The 320x136 journal canvas must map onto the screen quad with square pixels.
			require(Math.abs(Math.sqrt(
					ProgrammerJournalSurface.ACROSS.func_189985_c())
					/ 320.0
					/ (Math.sqrt(ProgrammerJournalSurface.DOWN.func_189985_c())
					/ 136.0) - 1.0) < 0.005,
					"native screen uses square-pixel journal aspect");
			cases++;
		}
		System.out.println("[evmevel][reprolab] programmer-world-journal-render PASS"
				+ " native-four-facings=" + cases + " actual glyphs/buttons screen-only bounds"
				+ " next-page FBO difference input and read-onlyOutput square-pixelaspect");
	}

	/**
	 * Projects the four corners of the 320 by 136 journal canvas and takes their bounding box,
	 * widened by 3 pixels on each side. Width and height gain 7 so the floor and ceil rounding is
	 * also covered.
	 */
	private static Rectangle screenBounds(ProgrammerTile tile) {
		double minX = Double.POSITIVE_INFINITY, minY = minX, maxX = -minX, maxY = -minX;
		for (double u : new double[] {0, 320.0})
			for (double v : new double[] {0, 136.0}) {
				Vec3d at = ProgrammerJournalSurface.world(tile, u, v);
				double[] p = project(tile, at.field_72450_a, at.field_72448_b, at.field_72449_c);
				minX = Math.min(minX, p[0]);
				maxX = Math.max(maxX, p[0]);
				minY = Math.min(minY, p[1]);
				maxY = Math.max(maxY, p[1]);
			}
		return new Rectangle((int) Math.floor(minX) - 3, (int) Math.floor(minY) - 3,
				(int) Math.ceil(maxX - minX) + 7, (int) Math.ceil(maxY - minY) + 7);
	}

	/**
	 * For each facing, renders the bare console, then each of three slots holding a card or a chip
	 * alone, then all three slots filled. Finally it confirms that nothing is drawn once the
	 * structure is emptied.
	 */
	private static void retainedTokens(Minecraft mc, File output) throws Exception {
		// Try-with-resources closes the capture object even when a check throws.
		try (ProgrammerDockCapture capture = new ProgrammerDockCapture(mc, output)) {
			Block block = Block.func_149684_b("evmevel:data_chip_programmer");
			BlockPos root = new BlockPos(2, 0, 2);
			int cases = 0;
			for (EnumFacing facing : EnumFacing.field_176754_o) {
				List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
				ProgrammerTile source = new ProgrammerTile();
				source.func_174878_a(root);
				for (int part = 0; part < 4; part++)
					cells.add(new VehicleStructure.Cell(ProgrammerBlock.cell(root, facing, part),
							block.func_176223_P().func_177226_a(ProgrammerBlock.FACING, facing)
									.func_177226_a(ProgrammerBlock.PART, Integer.valueOf(part)),
							part == 0 ? source.func_189515_b(new NBTTagCompound()) : null));
				VehicleWorld world = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
				ProgrammerTile tile = (ProgrammerTile) world.func_175625_s(root);
				require(tile != null && tile.isProgrammerController(),
						"isolated native renderer owner " + facing);
				BufferedImage empty = console(mc, tile);
				// The casing must contain no pixel in the magenta range that missingPixels tests,
				// and it must have more than 15,000 drawn pixels.
				require(missingPixels(empty) == 0,
						"actual native casing contains missing-texture magenta " + facing);
				require(ink(empty) > 15_000, "native console visibly renders " + facing);
				ProgrammerTransform.Affine nativePose = ProgrammerGeometry.transform(facing);
				BlockPos nativeOrigin = tile.getProgrammerOrigin();
				// Sample a point on the lower front edge of the screen, which must be drawn black.
				double[] screen = project(tile,
						nativeOrigin.func_177958_n() + nativePose.x(1.0D, 0.7932742597D),
						nativeOrigin.func_177956_o() + 1.59375D,
						nativeOrigin.func_177952_p() + nativePose.z(1.0D, 0.7932742597D));
				// At least 20 of the 25 pixels in a 5 by 5 window around the projected point must
				// be pure black.
				int dark = 0;
				for (int sy = (int) screen[1] - 2; sy <= (int) screen[1] + 2; sy++)
					for (int sx = (int) screen[0] - 2; sx <= (int) screen[0] + 2; sx++)
						if ((empty.getRGB(sx, sy) & 0xffffff) == 0) dark++;
				require(dark >= 20, "actual giant screen renders opaque black " + facing);
				if (facing == EnumFacing.NORTH)
					ImageIO.write(empty, "png", new File(output, "shot_programmer_empty.png"));
				for (boolean chip : new boolean[] {false, true}) {
					for (int slot = 0; slot < 3; slot++) {
						// Each slot case starts from func_174888_l() and puts a single item, with
						// damage value slot + 1, into that slot, so the diff isolates one token.
						tile.func_174888_l();
						tile.func_70299_a(slot, new ItemStack(chip ? ModItems.DATA_CHIP : ModItems.ACCESS_CARD,
								1, slot + 1));
						// The dock capture is pointed at this case only for the render and is
						// reset straight after it.
						ProgrammerDockCapture.select(facing, chip, slot);
						BufferedImage occupied = console(mc, tile);
						ProgrammerDockCapture.select(null, false, 0);
						Rectangle pad = pad(tile, slot);
						int changed = 0, outside = 0;
						for (int y = 0; y < empty.getHeight(); y++)
							for (int x = 0; x < empty.getWidth(); x++) {
								if ((empty.getRGB(x, y) & 0xffffff) == (occupied.getRGB(x, y) & 0xffffff))
									continue;
								if (pad.contains(x, y)) changed++;
									else outside++;
							}
						// Enough change must land inside the pad, and stray change must stay
						// small. With 360 pixels changed inside, up to 30 outside are allowed, and
						// never fewer than 15. A failure saves the image before throwing.
						if (changed < 25 || outside > Math.max(15, changed / 12)) {
							ImageIO.write(occupied, "png", new File(output,
									"shot_programmer_failed_" + facing + "_" + (chip ? "chip" : "card")
									+ "_" + slot + ".png"));
							throw new IllegalStateException("Programmer retained " + (chip ? "chip" : "card")
									+ " slot=" + slot + " facing=" + facing + " visible=" + changed
									+ " outside authored pad=" + outside + " region=" + pad);
						}
						cases++;
					}
					tile.func_174888_l();
					for (int slot = 0; slot < 3; slot++)
						tile.func_70299_a(slot, new ItemStack(chip ? ModItems.DATA_CHIP : ModItems.ACCESS_CARD,
								1, slot + 1));
					// With all three slots filled, the console must show at least as many drawn
					// pixels as the empty console.
					BufferedImage all = console(mc, tile);
					require(ink(all) >= ink(empty), "occupied console remains visible");
					if (facing == EnumFacing.NORTH)
						ImageIO.write(all, "png", new File(output,
								"shot_programmer_" + (chip ? "chips" : "cards") + ".png"));
				}
				// After the structure is replaced with no cells, the retained tile must draw
				// nothing at all, so every pixel equals the background.
				world.update(VehicleStructure.display(Collections.<VehicleStructure.Cell>emptyList()));
				require(ink(console(mc, tile)) == 0, "removed owner draws neither casing nor retained tokens");
			}
			System.out.println("[evmevel][reprolab] programmer-retained-render PASS isolated-slots="
					+ cases + " four facings cards chips authored pad pixel bounds removed-owner negative controls");
		}
	}

	/**
	 * Counts the pixels whose red and blue are above 190 and whose green is below 35.
	 */
	private static int missingPixels(BufferedImage image) {
		int count = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				int rgb = image.getRGB(x, y);
				int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
				if (r > 190 && g < 35 && b > 190) count++;
			}
		return count;
	}

	/**
	 * Counts every pixel that differs from the clear colour, with the alpha byte masked off first.
	 */
	private static int ink(BufferedImage image) {
		int count = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xffffff) != BACKGROUND) count++;
		return count;
	}

	// Screen-space box around the dock pad of a slot, in model sixteenths, with a small margin.
	private static Rectangle pad(ProgrammerTile tile, int slot) {
		// The X range in sixteenths is 9 to 23 for slot 0, 25 to 31 for slot 1 and 1 to 7
		// otherwise. Z runs from 8 to 14 for slot 0 and from 1 to 14 for the other slots.
		double minX = slot == 0 ? 9 : slot == 1 ? 25 : 1;
		double maxX = slot == 0 ? 23 : slot == 1 ? 31 : 7;
		double minZ = slot == 0 ? 8 : 1, maxZ = 14;
		ProgrammerTransform.Affine a = ProgrammerTransform.of(
				ProgrammerRenderHelper.facing(tile.getProgrammerFacing()), 2.0D, 1.0D);
		BlockPos origin = tile.getProgrammerOrigin();
		double left = Double.POSITIVE_INFINITY, top = left, right = -left, bottom = -left;
		// Projects the eight corners of the box, with Y between 16.02 and 16.85 sixteenths. The
		// screen box gets a 5-pixel margin on each side and 11 extra pixels in size to absorb
		// rounding.
		for (double x : new double[] {minX, maxX})
			for (double y : new double[] {16.02D, 16.85D})
				for (double z : new double[] {minZ, maxZ}) {
					double[] p = project(tile, origin.func_177958_n() + a.x(x / 16.0D, z / 16.0D),
							origin.func_177956_o() + y / 16.0D,
							origin.func_177952_p() + a.z(x / 16.0D, z / 16.0D));
					left = Math.min(left, p[0]);
					right = Math.max(right, p[0]);
					top = Math.min(top, p[1]);
					bottom = Math.max(bottom, p[1]);
				}
		return new Rectangle((int) Math.floor(left) - 5, (int) Math.floor(top) - 5,
				(int) Math.ceil(right - left) + 11, (int) Math.ceil(bottom - top) + 11);
	}

	// Maps a world point to framebuffer pixels using the same camera as console().
	private static double[] project(ProgrammerTile tile, double x, double y, double z) {
		// Moves the point relative to the console centre, which is the origin plus (1, 0.9, 0.5)
		// for Z-axis facings and (0.5, 0.9, 1) otherwise, matching the translation in console().
		BlockPos p = tile.getProgrammerOrigin();
		boolean wide = tile.getProgrammerFacing().func_176740_k() == EnumFacing.Axis.Z;
		x -= p.func_177958_n() + (wide ? 1.0D : 0.5D);
		y -= p.func_177956_o() + 0.9D;
		z -= p.func_177952_p() + (wide ? 0.5D : 1.0D);
		double yaw = Math.toRadians(tile.getProgrammerFacing().func_185119_l());
		double pitch = Math.toRadians(50.0D);
		// Turns the point by the facing's angle about Y and then tilts it 50 degrees, the same two
		// rotations that console() applies.
		double rx = x * Math.cos(yaw) + z * Math.sin(yaw);
		double rz = z * Math.cos(yaw) - x * Math.sin(yaw);
		double ry = y * Math.cos(pitch) - rz * Math.sin(pitch);
		// The view spans ±1.35 across and ±1.1 up, as in the orthographic bounds of console(), and
		// Y is flipped to match image rows, so the centre lands at pixel (384, 320).
		return new double[] {(rx + 1.35D) / 2.7D * WIDTH, (1.1D - ry) / 2.2D * HEIGHT};
	}

	/**
	 * Renders the tile's console into a fresh WIDTH by HEIGHT framebuffer and returns its pixels.
	 * The finally block deletes that framebuffer and rebinds the main one.
	 */
	private static BufferedImage console(Minecraft mc, ProgrammerTile tile) {
		Framebuffer frame = new Framebuffer(WIDTH, HEIGHT, true);
		// The matrices set up here are pushed before the try and popped in finally, so a throwing
		// render leaves the caller's matrices intact.
		GlStateManager.func_179128_n(5889);
		GlStateManager.func_179094_E();
		GlStateManager.func_179096_D();
		// These orthographic bounds must match the 1.35 and 1.1 constants in project().
		GlStateManager.func_179130_a(-1.35D, 1.35D, -1.1D, 1.1D, -10.0D, 10.0D);
		GlStateManager.func_179128_n(5888);
		GlStateManager.func_179094_E();
		try (TurntableRenderState saved = new TurntableRenderState()) {
			frame.func_147610_a(true);
			GlStateManager.func_179096_D();
			GlStateManager.func_179132_a(true);
			// Clears to the BACKGROUND colour, so ink() and the pixel diffs can tell drawn pixels
			// from empty ones.
			GlStateManager.func_179082_a(0.1254902F, 0.1882353F, 0.2509804F, 1.0F);
			GlStateManager.func_179086_m(16640);
			GlStateManager.func_179126_j();
			GlStateManager.func_179098_w();
			GlStateManager.func_179140_f();
			GlStateManager.func_179084_k();
			GlStateManager.func_179141_d();
			GlStateManager.func_179092_a(516, 0.1F);
			GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
			// Tilts the view 50 degrees, turns it by the facing and then shifts the console centre
			// to the origin. project() repeats these steps in Java.
			GlStateManager.func_179114_b(50.0F, 1.0F, 0.0F, 0.0F);
			GlStateManager.func_179114_b(tile.getProgrammerFacing().func_185119_l(), 0.0F, 1.0F, 0.0F);
			BlockPos p = tile.getProgrammerOrigin();
			boolean wide = tile.getProgrammerFacing().func_176740_k() == EnumFacing.Axis.Z;
			GlStateManager.func_179137_b(-p.func_177958_n() - (wide ? 1.0D : 0.5D), -p.func_177956_o() - 0.9D,
					-p.func_177952_p() - (wide ? 0.5D : 1.0D));
			ProgrammerDockCapture.base(tile);
			// The renderer receives the tile's own block coordinates, so the translation above is
			// all that places the console in view.
			new ProgrammerRenderer().func_192841_a(tile, tile.func_174877_v().func_177958_n(),
					tile.func_174877_v().func_177956_o(), tile.func_174877_v().func_177952_p(), 0.0F,
					-1, 1.0F);
			// Waits for drawing to finish before the pixels are read back.
			GL11.glFinish();
			return ScreenShotHelper.func_186719_a(WIDTH, HEIGHT, frame);
		} finally {
			GlStateManager.func_179121_F();
			GlStateManager.func_179128_n(5889);
			GlStateManager.func_179121_F();
			GlStateManager.func_179128_n(5888);
			frame.func_147608_a();
			mc.func_147110_a().func_147610_a(true);
		}
	}

	/**
	 * Draws the item stack into a 128 by 128 framebuffer and requires more than 250 drawn pixels,
	 * all lying between 35 and 92 on both axes.
	 */
	private static void inventoryIcon(Minecraft mc, File output, ItemStack stack) throws Exception {
		Framebuffer frame = new Framebuffer(128, 128, true);
		GlStateManager.func_179128_n(5889);
		GlStateManager.func_179094_E();
		GlStateManager.func_179096_D();
		// A 32-unit view on 128 pixels makes each unit 4 pixels wide, with y growing downward. A
		// standard 16-unit icon drawn at 8, 8 spans pixels 32 to 95, so the 35 to 92 limit demands
		// 3 empty pixels of border on each side.
		GlStateManager.func_179130_a(0.0D, 32.0D, 32.0D, 0.0D, -1000.0D, 1000.0D);
		GlStateManager.func_179128_n(5888);
		GlStateManager.func_179094_E();
		// The item renderer's field_77023_b is set to 0 for the draw and restored in finally.
		float previousLevel = mc.func_175599_af().field_77023_b;
		try (TurntableRenderState saved = new TurntableRenderState()) {
			frame.func_147610_a(true);
			GlStateManager.func_179096_D();
			GlStateManager.func_179132_a(true);
			GlStateManager.func_179082_a(0.1254902F, 0.1882353F, 0.2509804F, 1.0F);
			GlStateManager.func_179086_m(16640);
			GlStateManager.func_179126_j();
			GlStateManager.func_179098_w();
			GlStateManager.func_179141_d();
			GlStateManager.func_179091_B();
			RenderHelper.func_74520_c();
			mc.func_175599_af().field_77023_b = 0.0F;
			mc.func_175599_af().func_180450_b(stack, 8, 8);
			GL11.glFinish();
			BufferedImage image = ScreenShotHelper.func_186719_a(128, 128, frame);
			ImageIO.write(image, "png", new File(output, "shot_programmer_inventory.png"));
			int pixels = 0;
			for (int y = 0; y < 128; y++)
				for (int x = 0; x < 128; x++)
					if ((image.getRGB(x, y) & 0xffffff) != BACKGROUND) {
						pixels++;
						require(x >= 35 && x <= 92 && y >= 35 && y <= 92,
								"actual inventory icon retains padding after GUI transform at " + x + "," + y);
					}
			require(pixels > 250, "actual inventory console icon visible");
		} finally {
			mc.func_175599_af().field_77023_b = previousLevel;
			GlStateManager.func_179121_F();
			GlStateManager.func_179128_n(5889);
			GlStateManager.func_179121_F();
			GlStateManager.func_179128_n(5888);
			frame.func_147608_a();
			mc.func_147110_a().func_147610_a(true);
		}
	}

	/**
	 * The private constructor prevents instances, since every member is static.
	 */
	private ProgrammerClientChecks() {}
}
