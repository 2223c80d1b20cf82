/*
 * Builds the Copifier options dialog as a flat list of positioned controls. The dialog has three
 * global toggles, one tab per catalog page, a two-column grid of the current page's options, and
 * Undo/Done buttons. Option labels and their on/off state come from the catalog and from a bit
 * mask held in the caller's long[] words. Height depends on the page with the most options, so the
 * Undo and Done rows sit below the tallest grid. cycles() and tooltip() answer per-id questions
 * for click and hover handling.
 */
package com.evmevel.ui;

import com.evmevel.items.DuplifierOptionCatalog;
import com.evmevel.items.DuplifierOptionMask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CopifierDialog {
	public static final int WIDTH = 420;
	public static final int CONNECTED = 98;
	public static final int RESPECT_JOINS = 95;
	public static final int IGNORE = 96;
	public static final int UNDO = 97;
	public static final int DONE = 99;
	public static final int OPTION_START = 100;
	/**
	 * The mask is sized to the catalog, so valid() rejects word arrays that do not match the
	 * option count.
	 */
	private static final DuplifierOptionMask MASK = new DuplifierOptionMask(DuplifierOptionCatalog.size());
	private static final DuplifierOptionCatalog.Option[] OPTIONS = DuplifierOptionCatalog.options();
	private static final String[] PAGES = DuplifierOptionCatalog.pages();

	/**
	 * Rows per page are the option count halved and rounded up, because options fill two columns.
	 * For example, 9 options on the fullest page give 5 rows and 104 + 105 + 28 = 237. The result
	 * never falls below 234.
	 */
	public static int height() {
		int rows = 0;
		for (int page = 0; page < PAGES.length; page++) {
			int count = 0;
			for (DuplifierOptionCatalog.Option option : OPTIONS)
				if (option.page == page)
					count++;
			rows = Math.max(rows, (count + 1) / 2);
		}
		return Math.max(234, 104 + rows * 21 + 28);
	}

	public static final class Control extends DialogControl {
		private Control(int id, int x, int y, int width, int height, String label, boolean enabled, boolean tab) {
			super(id, x, y, width, height, label, tab, enabled);
		}
	}

	public static List<Control> controls(int left, int top, int page, long[] words, boolean connected, boolean ignore,
			String done) {
		return controls(left, top, page, words, connected, ignore, false, done);
	}

	/**
	 * Throws IllegalArgumentException when the page is out of range or the words fail the mask
	 * check.
	 */
	public static List<Control> controls(int left, int top, int page, long[] words, boolean connected, boolean ignore,
			boolean respectJoins, String done) {
		if (page < 0 || page >= PAGES.length || !MASK.valid(words))
			throw new IllegalArgumentException("Invalid Copifier dialog state");
		List<Control> result = new ArrayList<>();
		result.add(new Control(CONNECTED, left + 14, top + 26, 190, 18,
				"Connected Matching Blocks: " + (connected ? "On" : "Off"), true, false));
		result.add(new Control(IGNORE, left + 14, top + 48, 190, 18,
				"Ignore directionality: " + (ignore ? "On" : "Off"), true, false));
		// Respect block joins can be changed only while Connected Matching Blocks is on.
		result.add(new Control(RESPECT_JOINS, left + 214, top + 26, 190, 18,
				"Respect block joins: " + (respectJoins ? "On" : "Off"), connected, false));
		for (int i = 0; i < PAGES.length; i++)
			result.add(new Control(i, left + 10 + i * 80, top + 70, 76, 18, PAGES[i], i != page, true));
		int visible = 0;
		for (int i = 0; i < OPTIONS.length; i++) {
			if (OPTIONS[i].page != page)
				continue;
			// Ids use the catalog index rather than the visible position, so an option keeps the
			// same id on every page. Position uses the visible count: even entries go left and odd
			// entries 200 px to the right.
			result.add(new Control(OPTION_START + i, left + 14 + visible % 2 * 200, top + 104 + visible / 2 * 21, 190,
					18, OPTIONS[i].label + ": " + (MASK.enabled(words, i) ? "On" : "Off"), true, false));
			visible++;
		}
		// Undo and Done share the bottom row, 28 px above the height computed across all pages.
		result.add(new Control(UNDO, left + 14, top + height() - 28, 132, 18, "Undo last application", true, false));
		result.add(new Control(DONE, left + 162, top + height() - 28, 96, 18, done, true, false));
		return Collections.unmodifiableList(result);
	}

	/**
	 * True for ids that toggle a setting when clicked: the three global switches and every option
	 * id. Tabs, Undo and Done return false.
	 */
	public static boolean cycles(int id) {
		return id == CONNECTED || id == IGNORE || id == RESPECT_JOINS || id >= OPTION_START && id < OPTION_START + OPTIONS.length;
	}

	public static String tooltip(int id) {
		if (id == CONNECTED)
			return "Apply to a connected group with the same block type and settings as the clicked block.";
		if (id == RESPECT_JOINS)
			return "With Connected Matching Blocks on, follow actual joined texture neighbours instead of every touching matching block.";
		if (id == IGNORE)
			return "When matching connected blocks, ignore placement facing, axis, rotation, hinge and half. Other settings must still match.";
		// Ids without help text get an empty string.
		return "";
	}

	private CopifierDialog() {
	}
}
