/*
 * Builds the read-only journal display for a Programmer from one of three sources: a journal draft
 * for a Data Chip in the input, a catalog prepared from the input or output chip, or journal text
 * already stored on the output item. prepare picks the source. withPage and preservePage derive
 * new views and keep the selected page in range. backedBy tells whether the slots still hold the
 * item a view came from. write and read carry a view as a compound tag, and read rejects any tag
 * whose keys, types or lengths fall outside what write produces.
 */
package com.evmevel.neoforge.programmer;

import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.screen.NativeChipJournal;
import com.evmevel.programmer.JournalOverlay;
import com.evmevel.programmer.JournalText;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/// Navigation between an input journal, a prepared output, or a rebuilt Catalog.
public final class NativeProgrammerJournalView {
	public final JournalText journal;
	public final int page;
	/**
	 * False for views built by of and catalog; otherwise taken from the stored or serialized font
	 * marker.
	 */
	public final boolean enchanting;
	public final NativeProgrammerCatalog catalog;
	/**
	 * Draft behind a journal view, written out by write; null for catalog views.
	 */
	private final NativeProgrammerDraft contents;
	/**
	 * Built once in the constructor, so overlay() returns the same contents for the life of the
	 * view.
	 */
	private final JournalOverlay.Contents overlay;

	private NativeProgrammerJournalView(
		JournalText journalText,
		NativeProgrammerDraft draft,
		int selectedPage,
		boolean enchantingJournal,
		NativeProgrammerCatalog prepared
	) {
		enchanting = enchantingJournal;
		journal = Objects.requireNonNull(journalText);
		contents = draft;
		catalog = prepared;
		// catalog and journal are assigned above because pageCount reads them; if pageCount
		// returned zero, Math.clamp with bounds 0 and -1 would throw.
		page = Math.clamp(selectedPage, 0, pageCount() - 1);
		// Journal views show the chosen page's lines. A catalog with no designs shows a single
		// notice line, and any other catalog passes no text lines.
		var lines = prepared == null ? journalText.pages.get(page).lines
				: prepared.designs.isEmpty() ? List.of("No buildable models on this chip") : List.<String>of();
		overlay = new JournalOverlay.Contents(
			true,
			false,
			0,
			"",
			journalText.title,
			journalText.source,
			lines,
			page,
			pageCount()
		);
	}

	/**
	 * Journal view over an in-progress draft, opened on its first page with the plain font.
	 */
	private static NativeProgrammerJournalView of(String source, NativeProgrammerDraft draft) {
		return new NativeProgrammerJournalView(
			JournalText.layout(draft.title(), source, draft.entries()),
			draft,
			0,
			false,
			null
		);
	}

	/**
	 * Catalog view whose journal text is a placeholder layout of one blank entry, carrying the
	 * catalog title and the source label Catalog.
	 */
	private static NativeProgrammerJournalView catalog(
		NativeProgrammerCatalog generated,
		int requestedPage
	) {
		return new NativeProgrammerJournalView(
			JournalText.layout(generated.title(), "Catalog", new String[] { "" }),
			null,
			requestedPage,
			false,
			generated
		);
	}

	/**
	 * Tries the sources in priority order and returns null when none applies.
	 */
	public static NativeProgrammerJournalView prepare(
		ItemStack input,
		ItemStack output,
		NativeProgrammerDraft outputDraft
	) {
		// A Data Chip in the input with a journal draft shows that draft itself, labelled Input.
		if (input.is(NativeCredentialItems.DATA_CHIP.get()) && outputDraft.journal())
			return of("Input", outputDraft);
		// Catalog lookup tries the input slot (1) first and the output slot (2) only when the
		// input yields none.
		var generated = NativeProgrammerCatalog.prepare(input, 1);
		if (generated == null) generated = NativeProgrammerCatalog.prepare(output, 2);
		if (generated != null) return catalog(generated, 0);
		// Last resort: journal text stored on the output item; without it there is nothing to
		// show.
		var text = NativeChipJournal.textData(output);
		if (text == null) return null;
		var source = NativeChipJournal.viewText(text, "Output");
		// Always collects exactly eight entries, the count read() demands, indexing the stored
		// list by position so a shorter list still yields eight.
		var storedPages = text.getList("JournalPages", Tag.TAG_STRING);
		var pages = new ArrayList<String>(8);
		for (var index = 0; index < 8; index++)
			pages.add(storedPages.getString(index));
		return new NativeProgrammerJournalView(
			source,
			new NativeProgrammerDraft(false, true, source.title, pages),
			0,
			NativeChipJournal.enchanting(text),
			null
		);
	}

	public int pageCount() {
		return catalog == null ? journal.pages.size() : catalog.pages();
	}

	/**
	 * slotKinds holds a kind code per slot, with 2 meaning Data Chip. A catalog view stays valid
	 * while its source slot still holds a chip. An Input view also needs the current draft to
	 * still be a journal, and every other source depends on the output slot (2).
	 */
	boolean backedBy(int[] slotKinds, NativeProgrammerDraft currentDraft) {
		if (catalog != null) return slotKinds[catalog.slot()] == 2;
		return switch (journal.source) {
			case "Input" -> slotKinds[1] == 2 && currentDraft.journal();
			default -> slotKinds[2] == 2;
		};
	}

	/**
	 * Reconciles this view with a freshly prepared one. A missing replacement, or one of a
	 * different type or key, leaves this view unchanged. When only the catalog slot or the journal
	 * font differs, this view is kept but moved to the replacement's page.
	 */
	NativeProgrammerJournalView preservePage(NativeProgrammerJournalView replacement) {
		if (replacement == null) return this;
		if (catalog != null) {
			if (!catalog.sameDisplay(replacement.catalog)) return this;
			return catalog.slot() == replacement.catalog.slot()
				? replacement : withPage(replacement.page);
		}
		if (replacement.catalog != null || !replacement.journal.key.equals(journal.key))
			return this;
		return replacement.enchanting == enchanting
			? replacement : withPage(replacement.page);
	}

	/**
	 * Returns this same instance when the clamped page is unchanged, so an unchanged request
	 * allocates nothing.
	 */
	public NativeProgrammerJournalView withPage(int requestedPage) {
		var selected = Math.clamp(requestedPage, 0, pageCount() - 1);
		return selected == page
			? this
			: new NativeProgrammerJournalView(
				journal,
				contents,
				selected,
				enchanting,
				catalog
			);
	}

	public JournalOverlay.Contents overlay() {
		return overlay;
	}

	/**
	 * Catalog views write only Catalog and Page, matching the exact key set read() requires.
	 * Journal views write the draft's fields plus Source and, for the enchanting font,
	 * JournalFont.
	 */
	public CompoundTag write() {
		var result = new CompoundTag();
		if (catalog != null) result.put("Catalog", catalog.write());
		else {
			contents.write(result);
			result.putString("Source", journal.source);
			if (enchanting) result.putString("JournalFont", "enchanting");
		}
		result.putInt("Page", page);
		return result;
	}

	public static NativeProgrammerJournalView read(CompoundTag tag) {
		if (tag.contains("Catalog")) {
			// The envelope must hold exactly the keys Catalog and Page, with compound and int
			// types.
			if (!tag.getAllKeys().equals(Set.of("Catalog", "Page"))
				|| !tag.contains("Catalog", Tag.TAG_COMPOUND)
				|| !tag.contains("Page", Tag.TAG_INT))
				throw new IllegalArgumentException("Programmer Catalog envelope");
			var prepared = NativeProgrammerCatalog.read(
				tag.getCompound("Catalog")
			);
			var selected = tag.getInt("Page");
			// Unlike journal pages, a catalog page outside 0 to pages()-1 is rejected rather than
			// clamped.
			if (selected < 0 || selected >= prepared.pages())
				throw new IllegalArgumentException("Programmer Catalog page bounds");
			return catalog(prepared, selected);
		}
		// Any key outside this whitelist is rejected before the draft is read.
		for (var key : tag.getAllKeys())
			if (!Set.of(
				"Source",
				"Page",
				"Journal",
				"Title",
				"Pages",
				"JournalFont"
			).contains(key))
				throw new IllegalArgumentException("Unknown Programmer journal field");
		// Source must be Input or Output, Journal must be the byte 1, the title at most 40
		// characters, and Pages a list of exactly eight strings. Page only needs to be an int
		// because the constructor clamps it: 12 on a 3-page journal becomes 2.
		if (!tag.contains("Source", Tag.TAG_STRING)
			|| !Set.of("Input", "Output").contains(tag.getString("Source"))
			|| !tag.contains("Page", Tag.TAG_INT)
			|| !tag.contains("Journal", Tag.TAG_BYTE)
			|| tag.getByte("Journal") != 1
			|| !tag.contains("Title", Tag.TAG_STRING)
			|| tag.getString("Title").length() > 40
			|| !(tag.get("Pages") instanceof ListTag pages)
			|| pages.size() != 8
			|| pages.getElementType() != Tag.TAG_STRING
		)
			throw new IllegalArgumentException("Programmer journal projection bounds");
		for (var index = 0; index < 8; index++)
			if (pages.getString(index).length() > 512)
				throw new IllegalArgumentException("Programmer journal entry length");
		// A JournalFont key is accepted only when NativeChipJournal.enchanting reports true for
		// the tag.
		if (tag.contains("JournalFont")
			&& !NativeChipJournal.enchanting(tag))
			throw new IllegalArgumentException("Programmer journal font");
		var draft = NativeProgrammerDraft.read(tag, true);
		return new NativeProgrammerJournalView(
			JournalText.layout(draft.title(), tag.getString("Source"), draft.entries()),
			draft,
			tag.getInt("Page"),
			NativeChipJournal.enchanting(tag),
			null
		);
	}
}
