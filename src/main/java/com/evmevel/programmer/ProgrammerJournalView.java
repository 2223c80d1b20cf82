/*
 * Turns a chip or a programmer's slots into immutable journal pages. A catalog yields one empty
 * page per design, or a single notice page when it has none. Journal text is laid out by
 * JournalText.layout and then copied page by page.
 */
package com.evmevel.programmer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.item.ItemStack;

/** Derived paginated journal state. */
public final class ProgrammerJournalView {
	public static final int COLUMNS = 50;
	public static final int LINES = 10;

	public final String title;
	public final String source;
	public final String key;
	public final List<String> designs;
	public final List<Page> pages;

	public static final class Page {
		public final int entry;
		public final List<String> lines;

		private Page(int entry, List<String> lines) {
			this.entry = entry;
			// Copies the lines so later changes to the caller's list cannot alter the page.
			this.lines = Collections.unmodifiableList(new ArrayList<String>(lines));
		}
	}

	private ProgrammerJournalView(ItemStack chip) {
		designs = CatalogChipData.designs(chip);
		title = chip.func_82833_r();
		source = "Catalog";
		// The key depends only on the text of the design list, so two catalogs with the same
		// designs share a key.
		key = "catalog:" + designs.toString();
		List<Page> list = new ArrayList<>();
		for (int i = 0; i < designs.size(); i++) {
			list.add(new Page(i, Collections.emptyList()));
		}
		// Keeps at least one page so that an empty catalog still has something to show.
		if (list.isEmpty()) {
			list.add(new Page(0, Collections.singletonList("No buildable models on this chip")));
		}
		pages = Collections.unmodifiableList(list);
	}

	private ProgrammerJournalView(String draftTitle, String origin, String[] draft) {
		designs = Collections.emptyList();
		JournalText layout = JournalText.layout(draftTitle, origin, draft);
		title = layout.title;
		source = layout.source;
		key = layout.key;
		List<Page> list = new ArrayList<>();
		for (JournalText.Page page : layout.pages) {
			list.add(new Page(page.entry, page.lines));
		}
		pages = Collections.unmodifiableList(list);
	}

	/** Returns null when the item carries neither a catalog nor a journal. */
	public static ProgrammerJournalView from(ItemStack chip) {
		if (CatalogChipData.catalog(chip)) {
			return new ProgrammerJournalView(chip);
		}
		if (!ChipJournal.journal(chip)) {
			return null;
		}
		// Reads exactly eight page slots whatever the chip holds; the output journal path uses the
		// same count.
		String[] pages = new String[8];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = ChipJournal.page(chip, i);
		}
		return new ProgrammerJournalView(ChipJournal.title(chip), "Chip", pages);
	}

	/** Priority: editable journal, input catalog, output catalog, output journal. */
	public static ProgrammerJournalView from(ProgrammerTile tile) {
		if (tile.editableJournal()) {
			// Cloning hands the layout a separate array rather than the tile's own pages array.
			return new ProgrammerJournalView(tile.title, "Input", tile.pages.clone());
		}
		ItemStack input = tile.func_70301_a(1);
		if (CatalogChipData.catalog(input)) {
			// Delegating to from(input) reaches the catalog constructor, so the source reads
			// Catalog rather than Input or Output.
			return from(input);
		}
		ItemStack output = tile.func_70301_a(2);
		if (CatalogChipData.catalog(output)) {
			return from(output);
		}
		if (!ChipJournal.journal(output)) {
			return null;
		}
		String[] pages = new String[8];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = ChipJournal.page(output, i);
		}
		return new ProgrammerJournalView(ChipJournal.title(output), "Output", pages);
	}
}
