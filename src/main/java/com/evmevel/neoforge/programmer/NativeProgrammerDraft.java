/*
 * Keeps a programmer draft as two chip flags, a title and exactly eight pages, each passed through
 * JournalText.bounded (title limit 40, page limit 512). It also reads the draft from NBT and
 * writes it back.
 */
package com.evmevel.neoforge.programmer;

import com.evmevel.programmer.JournalText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public record NativeProgrammerDraft(boolean vehicle, boolean journal, String title, List<String> pages) {
	public NativeProgrammerDraft {
		title = JournalText.bounded(title, 40);
		var bounded = new ArrayList<String>(8);
		// Pads to eight pages with empty strings and drops any beyond eight. A list of three pages
		// gives those three plus five empty strings.
		for (var entry = 0; entry < 8; entry++) bounded.add(JournalText.bounded(entry < pages.size() ? pages.get(entry) : "", 512));
		pages = List.copyOf(bounded);
	}

	public static NativeProgrammerDraft empty() {
		return new NativeProgrammerDraft(false, false, "", List.of());
	}

	public static NativeProgrammerDraft read(CompoundTag tag, boolean chipInput) {
		var raw = tag.getList("Pages", Tag.TAG_STRING);
		var pages = new ArrayList<String>(8);
		for (var entry = 0; entry < 8; entry++) pages.add(entry < raw.size() ? raw.getString(entry) : "");
		// Both flags are forced false unless chipInput is true, whatever the tag holds.
		return new NativeProgrammerDraft(chipInput && tag.getBoolean("Vehicle"), chipInput && tag.getBoolean("Journal"),
				tag.getString("Title"), pages);
	}

	public boolean available() {
		// False only when the vehicle and journal flags are both set.
		return !vehicle || !journal;
	}

	public String[] entries() {
		return pages.toArray(String[]::new);
	}

	public void write(CompoundTag tag) {
		// Vehicle is written only when true and removed otherwise, but Journal is always written.
		if (vehicle) tag.putBoolean("Vehicle", true);
		else tag.remove("Vehicle");
		tag.putBoolean("Journal", journal);
		tag.putString("Title", title);
		var list = new ListTag();
		for (var page : pages) list.add(StringTag.valueOf(page));
		tag.put("Pages", list);
	}
}
