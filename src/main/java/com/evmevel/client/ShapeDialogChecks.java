/*
 * Checks the stair shape dialog one call at a time. The first call places PROGRAMMABLE_STAIRS at
 * POS on the server and moves the first player in front of it, and later calls wait for the
 * client's tile. It then opens GuiProgrammableWall for 5 tread sizes × 3 rolls × 2 face modes, 30
 * cases in all. In each case it checks tab positions and labels, clicks widgets, and verifies that
 * the tile changes at once. Afterwards tick is handed to StairDialogLiveChecks.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.FaceTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.client.config.GuiSlider;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class ShapeDialogChecks {
	private static final BlockPos POS = new BlockPos(12, 100, 12);
	private static int ticks;
	private static boolean prepared;
	private static boolean checked;
	/**
	 * ReflectionHelper tries each listed name for GuiScreen's button list.
	 */
	private static final Field BUTTONS = ReflectionHelper.findField(GuiScreen.class, "buttonList", "field_146292_n");

	private static void require(boolean value, String message) {
		if (!value) {
			throw new IllegalStateException("Shape dialog: " + message);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<GuiButton> buttons(GuiScreen gui) throws Exception {
		return (List<GuiButton>) BUTTONS.get(gui);
	}

	private static GuiButton button(GuiScreen gui, int id) throws Exception {
		for (GuiButton b : buttons(gui)) {
			if (b.field_146127_k == id) {
				return b;
			}
		}
		throw new IllegalStateException("Missing shape widget=" + id);
	}

	/**
	 * Presses 2 px inside the button's top-left corner; mouse 0 is a left click and 1 a right
	 * click.
	 */
	private static void click(GuiProgrammableWall gui, int id, int mouse) throws Exception {
		GuiButton b = button(gui, id);
		gui.func_73864_a(b.field_146128_h + 2, b.field_146129_i + 2, mouse);
	}

	static boolean tick(Minecraft mc, File output) throws Exception {
		if (checked) {
			return StairDialogLiveChecks.tick(mc, output);
		}
		// The 400th unfinished call fails instead of waiting forever.
		require(++ticks < 400, "client tile timed out");
		if (!prepared) {
			mc.func_71401_C().func_152344_a(() -> {
				WorldServer world = mc.func_71401_C().func_71218_a(0);
				world.func_180501_a(POS, ModBlocks.PROGRAMMABLE_STAIRS.func_176223_P(), 3);
				((EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0)).field_71135_a
						.func_147364_a(12, 100, 9, 0, 0);
			}).get();
			prepared = true;
			return false;
		}
		// Waits until the placed block's tile has reached the client world.
		if (!(mc.field_71441_e.func_175625_s(POS) instanceof TileEntityAnimatedScreenSelector)) {
			return false;
		}
		TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(POS);
		int cases = 0;
		for (int tread : new int[]{1, 2, 4, 8, 16}) {
			for (int roll = 0; roll < 3; roll++) {
				for (boolean faces : new boolean[]{false, true}) {
					tile.setStairGeometry(tread, roll);
					tile.setSideTexture(3);
					tile.setFaceTextures(new FaceTextures(faces, new int[]{1, 2, 3, 4, 5, 6}));
					GuiProgrammableWall gui = new GuiProgrammableWall(mc.field_71439_g.field_71071_by, tile);
					mc.func_147108_a(gui);

					int left = gui.getGuiLeft();
					int top = gui.getGuiTop();
					// Face mode splits xSize-24 into 8 tabs, otherwise xSize-197 into 2. If xSize
					// were 256 with faces on, span is 232 and w is 29. Tab i would then sit at
					// left+12+29i and be 27 wide, with the last tab's width being the remainder
					// 232-203-2=27.
					int span = faces ? gui.getXSize() - 24 : gui.getXSize() - 197, count = faces ? 8 : 2, w = span / count;
					String[] labels = {"Main", "Sides", "Down", "Up", "Front", "Back", "Left", "Right"};
					for (int i = 0; i < count; i++) {
						// Tab IDs run 120, 127, then 121 to 126 for the six face tabs.
						GuiButton b = button(gui, i == 0 ? 120 : i == 1 ? 127 : 119 + i);
						require(b.field_146128_h == left + 12 + i * w && b.field_146129_i == top + 54
								&& b.field_146120_f == (i == count - 1 ? span - i * w - 2 : w - 2)
								&& b.field_146121_g == 18 && b.field_146126_j.equals(labels[i]), "side/face tabs");
					}

					require(button(gui, 130).field_146126_j.equals("Step size: " + tread + " px")
							&& button(gui, 131).field_146126_j.equals("Orientation: " + (roll == 0 ? "Normal" : "Sideways")),
							"saved tread/roll label");
					GuiSlider slider = (GuiSlider) button(gui, 130);
					// The slider index is log2 of the tread capped at 3, so 16 gives 4 and clamps
					// to 3, while 8 also gives 3.
					require(slider.getValueInt() == Math.min(3, Integer.numberOfTrailingZeros(tread)), "saved16 clamps only slider index");
					click(gui, 131, 1);
					// A right click toggles roll 0 to 1, and both 1 and 2 go to 0.
					require(tile.stairRoll() == (roll == 0 ? 1 : 0), "right orientation is exact current binary toggle");

					// Opens the Sides tab first; button 128 only becomes the enabled reset row
					// after that.
					click(gui, 127, 0);
					require(button(gui, 128).field_146124_l && button(gui, 128).field_146126_j.equals("Use default side texture"), "side reset row");
					click(gui, 128, 0);
					require(tile.getSideTexture() == -1 && !button(gui, 128).field_146124_l, "side reset immediate");

					int layout = tile.getMainTextureLayout();
					click(gui, 103, 1);
					// A right click steps back one of three layouts, so 0 becomes 2 and 2 becomes
					// 1.
					require(tile.getMainTextureLayout() == (layout + 2) % 3, "layout right previous immediate");
					click(gui, 106, 1);
					require(tile.getFaceTextures().enabled != faces, "face override toggle immediate");
					cases++;
				}
			}
		}

		// Closes the dialog before handing later ticks to StairDialogLiveChecks.
		mc.func_147108_a(null);
		checked = true;
		System.out.println("[evmevel][reprolab] shape-dialog legacy PASS cases=" + cases
				+ " exact side tabs reset IDs saved16 roll2 reverse options immediate preview");
		return false;
	}
}
