/*
 * Client screen for the programmer container. It keeps a local copy of the tile's draft, lets the
 * player switch its type between blank, journal and vehicle, and edit journal pages with a caret,
 * scrollbar, select-all and clipboard. Each container tick, advanceEditor compares the three slots
 * with stored copies and reloads or refreshes when they change. A changed draft is sent through
 * the dispatch consumer after eight quiet ticks, or at once when the screen closes. Wrapped-text
 * caches are cleared whenever the text changes or the static resource generation moves on.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.NativeVehiclePreviewRenderer;
import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.programmer.NativeProgrammerDraft;
import com.evmevel.neoforge.programmer.NativeProgrammerMenu;
import com.evmevel.neoforge.programmer.NativeProgrammerRules;
import com.evmevel.neoforge.programmer.ProgrammerSettingsPayload;
import com.evmevel.neoforge.screen.NativeChipJournal;
import com.evmevel.programmer.JournalText;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.ProgrammerDialog;
import com.evmevel.vehicle.VehiclePreviewShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringUtil;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Programmer dialog.  The editable authority remains the server menu/tile.
 * Typing and cursor state are local presentation state, sent to the server
 * after a short idle delay or when the screen closes.
 */
public class NativeProgrammerScreen extends AbstractContainerScreen<NativeProgrammerMenu> {
	/** Incremented on every client resource reload. */
	private static volatile long resourceGeneration;
	/**
	 * Starts at -1 so it cannot match the counter (which starts at 0), forcing one invalidate and
	 * refresh on the first background render.
	 */
	private long observedResource = -1L;
	/**
	 * Receives every outgoing settings payload; the three-argument constructor sends to the
	 * server, and the four-argument one lets callers substitute their own sink.
	 */
	private final Consumer<ProgrammerSettingsPayload> dispatch;
	/**
	 * Control buttons keyed by ProgrammerDialog control id; cleared and rebuilt on every init.
	 */
	private final Map<Integer, Button> buttons = new HashMap<>();
	private EditBox titleField;
	/**
	 * The local edit; observed is the draft advanceEditor last saw, and lastSent is the one last
	 * dispatched, and comparing the three drives the idle send.
	 */
	private NativeProgrammerDraft draft;
	private NativeProgrammerDraft observed;
	private NativeProgrammerDraft lastSent;
	/**
	 * Copies of slots 1, 2 and 0, kept so advanceEditor can tell when a slot's stack really
	 * changed.
	 */
	private ItemStack input = ItemStack.EMPTY;
	private ItemStack output = ItemStack.EMPTY;
	private ItemStack master = ItemStack.EMPTY;
	private final NativeVehiclePreviewRenderer preview = new NativeVehiclePreviewRenderer();
	private VehiclePreviewShape vehicleShape;
	private String vehicleName;
	private boolean journalPage;
	private boolean editing;
	/**
	 * When set, the whole page counts as selected: the next insert, backspace or delete empties
	 * the page first.
	 */
	private boolean selectedAll;
	private boolean dragging;
	private int page;
	private int cursor;
	private int scroll;
	/**
	 * Ticks left before an unchanged draft is auto-sent; 0 means no send is pending.
	 */
	private int delay;
	/**
	 * Vertical distance from the scrollbar thumb's top to the point the mouse grabbed.
	 */
	private int dragOffset;
	private List<FormattedCharSequence> lines = List.of();
	private List<FormattedCharSequence> cursorLines = List.of();
	/**
	 * Keys for the cached wrapped lists; null forces the next paperLines or cursorLines call to
	 * split the text again.
	 */
	private String cachedText;
	private String cachedPrefix;
	private String footer = "";
	/**
	 * False during init so the title field's responder ignores the setValue call made while
	 * building the widget.
	 */
	private boolean ready;
	/**
	 * Chooses the footer colour: green when the relevant problem string is empty, red otherwise.
	 */
	private boolean footerHealthy;

	public NativeProgrammerScreen(NativeProgrammerMenu menu, Inventory inventory, Component title) {
		this(menu, inventory, title, payload -> PacketDistributor.sendToServer(payload));
	}

	public NativeProgrammerScreen(NativeProgrammerMenu menu, Inventory inventory, Component title, Consumer<ProgrammerSettingsPayload> dispatch) {
		super(menu, inventory, title);
		this.dispatch = Objects.requireNonNull(dispatch);
		imageWidth = 252;
		imageHeight = 228;
		// All three drafts start equal, so nothing is sent until the player changes something.
		draft = menu.tile.draft();
		observed = lastSent = draft;
		// Runs before titleField exists, so the title update inside loadInput is skipped here and
		// init sets it later.
		loadInput();
	}

	public static void register(RegisterMenuScreensEvent event, MenuType<NativeProgrammerMenu> type) {
		event.register(type, (menu, inventory, title) -> new NativeProgrammerScreen(menu, inventory, title));
	}

	public static void registerReload(RegisterClientReloadListenersEvent event) {
		event.registerReloadListener(new SimplePreparableReloadListener<Void>() {
			@Override
			protected Void prepare(ResourceManager resources, ProfilerFiller profiler) {
				return null;
			}

			@Override
			protected void apply(Void ignored, ResourceManager resources, ProfilerFiller profiler) {
				// Only bumps the counter; each open screen notices the change on its next
				// background render.
				resourceGeneration += 1L;
			}
		});
	}

	/** Re-wrap cached text and refresh controls after a resource reload. */
	private void ensureResources() {
		if (observedResource != resourceGeneration) {
			observedResource = resourceGeneration;
			invalidateText();
			refresh();
		}
	}

	public Button button(int id) {
		return buttons.get(id);
	}

	public EditBox titleField() {
		return titleField;
	}

	public NativeProgrammerDraft editingDraft() {
		return draft;
	}

	public boolean journalPage() {
		return journalPage;
	}

	public boolean editing() {
		return editing;
	}

	public int page() {
		return page;
	}

	public int scroll() {
		return scroll;
	}

	public int visibleLines() {
		return ProgrammerDialog.visibleLines(imageHeight);
	}

	public int paperBottom() {
		return ProgrammerDialog.paperBottom(imageHeight);
	}

	private int extra() {
		return ProgrammerDialog.extra(imageHeight);
	}

	public boolean vehiclePage() {
		return journalPage && draft.vehicle();
	}

	private boolean journalEditor() {
		return journalPage && !draft.vehicle();
	}

	private boolean chipInput() {
		// The chip checks below test slot 1, the input slot.
		return ((NativeProgrammerMenu) menu).contents().getItem(1).is(NativeCredentialItems.DATA_CHIP.get());
	}

	private void loadInput() {
		ItemStack next = ((NativeProgrammerMenu) menu).contents().getItem(1);
		vehicleName = NativeChipJournal.vehicleName(next);
		vehicleShape = NativeChipJournal.vehiclePreview(next);
		// The secondary page opens only when the input stack differs from the last copy and holds
		// a vehicle or journal; because input starts empty, such a chip opens it when the screen
		// opens.
		if (!ItemStack.matches(input, next) && (vehicleName != null || NativeChipJournal.journal(next)))
			journalPage = true;
		input = next.copy();
		output = ((NativeProgrammerMenu) menu).contents().getItem(2).copy();
		master = ((NativeProgrammerMenu) menu).contents().getItem(0).copy();
		draft = ((NativeProgrammerMenu) menu).tile.draft();
		// A vehicle name forces the vehicle type, but the next check still resets the draft to
		// blank when the input is not a data chip.
		if (vehicleName != null && !draft.vehicle())
			draft = new NativeProgrammerDraft(true, false, draft.title(), draft.pages());
		if (!chipInput())
			draft = new NativeProgrammerDraft(false, false, draft.title(), draft.pages());
		// The caret starts at the end of the current page, keeping cursor within 0..length as
		// substring calls require.
		cursor = draft.pages().get(page).length();
		if (titleField != null)
			titleField.setValue(draft.title());
		invalidateText();
	}

	@Override
	protected void init() {
		// Set before super.init because the base class centres leftPos and topPos from imageWidth
		// and imageHeight.
		imageHeight = ProgrammerDialog.height(height);
		super.init();
		buttons.clear();
		ready = false;
		titleField = new EditBox(font, leftPos + 49, topPos + 104, 188, 18, Component.literal("Journal title"));
		titleField.setMaxLength(40);
		titleField.setValue(draft.title());
		titleField.setResponder(value -> {
			if (!ready || !journalEditor() || !draft.journal())
				return;
			draft = new NativeProgrammerDraft(false, true, value, draft.pages());
			invalidateText();
			refresh();
		});
		addRenderableWidget(titleField);
		// Buttons are built with both rule checks passed as false; refresh then sets each button's
		// real visibility, state and label.
		for (ProgrammerDialog.Control control : ProgrammerDialog.controls(leftPos, topPos, imageHeight, page, journalPage, chipInput(), draft.vehicle(), draft.journal(), false, false))
			buttons.put(control.id, addRenderableWidget(NativeDialogWidgets.button(control, ignored -> activate(control.id))));
		ready = true;
		invalidateText();
		refresh();
	}

	/**
	 * Maps control ids to actions: 0 cycles type, 1 and 2 turn pages, 4 programs, 5 and 6 switch
	 * pages, 7 closes, 8 requests a copy; any other id throws.
	 */
	private void activate(int id) {
		switch (id) {
			case 0 -> cycleType(1);
			case 1 -> turn(-1);
			case 2 -> turn(1);
			case 4 -> send(1);
			case 5 -> selectPage(false);
			case 6 -> selectPage(true);
			case 7 -> onClose();
			case 8 -> dispatch.accept(ProgrammerSettingsPayload.copy(menu.containerId));
			default -> throw new IllegalArgumentException("Unknown Programmer control");
		}
	}

	private void invalidateText() {
		cachedPrefix = null;
		cachedText = null;
	}

	private void refresh() {
		// Returns early before init has built the controls, since the button lookups below would
		// have nothing to update.
		if (titleField == null)
			return;
		boolean chip = chipInput();
		boolean vehicle = chip && draft.vehicle();
		boolean journal = chip && draft.journal();
		// Leaves the secondary page once the input no longer holds a vehicle or journal chip.
		if (!vehicle && !journal)
			journalPage = false;
		menu.journalPage(journalPage);
		String programProblem = NativeProgrammerRules.problem(menu.contents().getItem(0), menu.contents().getItem(1), menu.contents().getItem(2), draft);
		String copyProblem = NativeProgrammerRules.copyProblem(menu.contents().getItem(1), menu.contents().getItem(2));
		for (ProgrammerDialog.Control control : ProgrammerDialog.controls(leftPos, topPos, imageHeight, page, journalPage, chip, vehicle, journal, programProblem.isEmpty(), copyProblem.isEmpty())) {
			Button button = button(control.id);
			button.visible = control.visible;
			button.active = control.enabled;
			button.setMessage(Component.literal(control.label));
		}
		titleField.setEditable(journal);
		titleField.setVisible(journalEditor());
		// With the output slot empty, the footer reports the programming problem; otherwise it
		// reports the copy problem.
		String problem = menu.contents().getItem(2).isEmpty() ? programProblem : copyProblem;
		footer = font.plainSubstrByWidth(ProgrammerDialog.footer(problem, copyProblem.isEmpty(), vehicle), 222);
		footerHealthy = problem.isEmpty();
		if (!journalEditor()) {
			editing = false;
			dragging = false;
			titleField.setFocused(false);
		}
		// Clamped because type or text changes can shrink the number of wrapped lines.
		scroll = Math.max(0, Math.min(scroll, maxScroll()));
	}

	public void cycleType(int direction) {
		if (!chipInput())
			return;
		// Types are encoded 0 blank, 1 journal, 2 vehicle; floorMod wraps both ways, so vehicle
		// (2) + 1 gives 0 and blank (0) - 1 gives 2.
		int type = Math.floorMod((draft.vehicle() ? 2 : draft.journal() ? 1 : 0) + direction, 3);
		draft = new NativeProgrammerDraft(type == 2, type == 1, draft.title(), draft.pages());
		invalidateText();
		refresh();
	}

	public void selectPage(boolean secondary) {
		journalPage = secondary && chipInput() && (draft.journal() || draft.vehicle());
		selectedAll = false;
		editing = false;
		titleField.setFocused(false);
		refresh();
	}

	private void turn(int direction) {
		// The page index is clamped to 0..7; the caret moves to the new page's end and the view
		// returns to the top.
		page = Math.max(0, Math.min(7, page + direction));
		cursor = draft.pages().get(page).length();
		scroll = 0;
		selectedAll = false;
		invalidateText();
		refresh();
	}

	private List<FormattedCharSequence> paperLines() {
		String text = ProgrammerDialog.paperText(chipInput(), draft.journal(), draft.pages().get(page));
		if (!Objects.equals(text, cachedText)) {
			cachedText = text;
			// Text is wrapped at 202 pixels, the same width cursorAt and cursorLines use, so rows
			// line up.
			lines = font.split(Component.literal(text), 202);
		}
		return lines;
	}

	/** Wrap the text before the cursor plus a trailing caret, so the caret's row and column follow the wrapping. */
	private List<FormattedCharSequence> cursorLines() {
		String prefix = draft.pages().get(page).substring(0, cursor) + "_";
		if (!Objects.equals(prefix, cachedPrefix)) {
			cachedPrefix = prefix;
			cursorLines = font.split(Component.literal(prefix), 202);
		}
		return cursorLines;
	}

	public int maxScroll() {
		return Math.max(0, paperLines().size() - visibleLines());
	}

	private int thumbHeight() {
		// Thumb length scales the track by visible/total lines, at least 10 px; for example a 60
		// px track, 5 visible and 20 total lines gives 60 * 5 / 20 = 15.
		return Math.max(10, (paperBottom() - 126) * visibleLines() / Math.max(visibleLines(), paperLines().size()));
	}

	public int thumbTop() {
		int travel = paperBottom() - 126 - thumbHeight();
		// Scroll maps linearly onto the free travel; with travel 45, scroll 5 and maxScroll 15 the
		// thumb sits at 126 + 45 * 5 / 15 = 141.
		return 126 + (maxScroll() == 0 ? 0 : travel * scroll / maxScroll());
	}

	private void drag(double y) {
		int travel = paperBottom() - 126 - thumbHeight();
		// The pointer, less the grab offset, is clamped to 0..travel and scaled to a scroll line,
		// rounding to the nearest.
		scroll = travel <= 0 ? 0 : (int) Math.round(Math.max(0.0, Math.min(travel, y - topPos - 126.0 - dragOffset)) * maxScroll() / travel);
	}

	private int cursorAt(double x, double y) {
		String text = draft.pages().get(page);
		// Rows are 9 px tall below a 2 px inset at 126; a click 146 px below topPos gives (146 -
		// 128) / 9 = row 2, plus scroll.
		int wantedRow = scroll + Math.max(0, (int) (y - topPos - 126.0 - 2.0) / 9);
		int wantedX = Math.max(0, (int) x - leftPos - 20);
		int best = text.length();
		int distance = Integer.MAX_VALUE;
		// Wraps every prefix with a trailing caret and keeps the index on the wanted row whose
		// caret column is nearest the click; ties keep the earlier index, and if no prefix reaches
		// that row the caret goes to the end.
		for (int index = 0; index <= text.length(); index++) {
			List<FormattedCharSequence> prefix = font.split(Component.literal(text.substring(0, index) + "_"), 202);
			if (prefix.size() - 1 == wantedRow) {
				int column = font.width(prefix.getLast()) - font.width("_");
				int gap = Math.abs(column - wantedX);
				if (gap < distance) {
					distance = gap;
					best = index;
				}
			}
		}
		return best;
	}

	private void replace(String text) {
		ArrayList<String> pages = new ArrayList<>(draft.pages());
		pages.set(page, text);
		// Editing always clears the vehicle flag while keeping the journal flag and title.
		draft = new NativeProgrammerDraft(false, draft.journal(), draft.title(), pages);
		invalidateText();
	}

	public void insert(String value) {
		if (!chipInput() || !draft.journal())
			return;
		if (selectedAll) {
			replace("");
			cursor = 0;
			selectedAll = false;
		}
		String text = draft.pages().get(page);
		// Input is bounded to the room left under 512 characters; on a 500-character page at most
		// 12 are inserted, and the caret advances by the amount actually added.
		String add = JournalText.bounded(value, Math.max(0, 512 - text.length()));
		replace(text.substring(0, cursor) + add + text.substring(cursor));
		cursor += add.length();
	}

	private void send(int operation) {
		// Operation 0 saves and 1 programs; for a vehicle draft these become 3 and 4, so
		// programming a vehicle sends 4.
		dispatch.accept(new ProgrammerSettingsPayload(menu.containerId, draft.vehicle() && operation < 2 ? operation + 3 : operation, draft));
		// Marking the draft as both observed and sent stops advanceEditor from scheduling another
		// send for it.
		lastSent = observed = draft;
		delay = 0;
	}

	private void flushDraft() {
		if (!draft.equals(lastSent))
			send(0);
	}

	public void advanceEditor() {
		// A new input stack replaces the local draft with the tile's, then refreshes controls for
		// the new chip.
		if (!ItemStack.matches(menu.contents().getItem(1), input)) {
			loadInput();
			refresh();
		} else if (!ItemStack.matches(menu.contents().getItem(2), output) || !ItemStack.matches(menu.contents().getItem(0), master)) {
			output = menu.contents().getItem(2).copy();
			master = menu.contents().getItem(0).copy();
			refresh();
		}
		// Each change re-arms an eight-tick countdown; once the draft stops changing it counts
		// down and sends, so an edit made on tick T goes out on tick T + 8.
		if (!draft.equals(observed)) {
			observed = draft;
			delay = 8;
		} else if (!draft.equals(lastSent) && delay > 0 && --delay == 0)
			send(0);
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		advanceEditor();
	}

	@Override
	public boolean mouseClicked(double x, double y, int button) {
		// A right click on the enabled type button cycles the type backwards.
		if (button == 1 && button(0).active && button(0).isMouseOver(x, y)) {
			cycleType(-1);
			return true;
		}
		if (journalPage) {
			// Clicking any of the three slots while the secondary page shows returns to the slot
			// page; the click then falls through to the base handler.
			for (int slot = 0; slot < 3; slot++) {
				Slot s = menu.slots.get(slot);
				if (isHovering(s.x, s.y, 16, 16, x, y)) {
					selectPage(false);
					break;
				}
			}
		}
		// The 6 px column from 230 to 236 is the scrollbar track beside the paper.
		if (journalEditor() && button == 0 && x >= leftPos + 230 && x < leftPos + 236 && y >= topPos + 126 && y < topPos + paperBottom()) {
			int thumb = thumbTop();
			// A grab inside the thumb keeps its offset; a click elsewhere on the track centres the
			// thumb on the pointer.
			dragOffset = y >= topPos + thumb && y < topPos + thumb + thumbHeight() ? (int) y - topPos - thumb : thumbHeight() / 2;
			dragging = true;
			editing = false;
			drag(y);
			return true;
		}
		if (journalEditor() && button == 0 && x >= leftPos + 15 && x < leftPos + 230 && y >= topPos + 126 && y < topPos + paperBottom()) {
			editing = true;
			selectedAll = false;
			titleField.setFocused(false);
			cursor = cursorAt(x, y);
			// Clearing the prefix key makes the caret re-wrap at its new position.
			cachedPrefix = null;
			return true;
		}
		editing = false;
		return super.mouseClicked(x, y, button);
	}

	@Override
	public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
		if (dragging && button == 0) {
			drag(y);
			return true;
		}
		return super.mouseDragged(x, y, button, dx, dy);
	}

	@Override
	public boolean mouseReleased(double x, double y, int button) {
		dragging = false;
		return super.mouseReleased(x, y, button);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		if (journalEditor() && vertical != 0) {
			// One wheel notch scrolls one line, clamped to the scrollable range.
			scroll = Math.max(0, Math.min(maxScroll(), scroll + (vertical > 0 ? -1 : 1)));
			editing = false;
			return true;
		}
		return super.mouseScrolled(x, y, horizontal, vertical);
	}

	@Override
	public boolean charTyped(char character, int modifiers) {
		// A focused title field gets keys and characters before the page editor.
		if (journalEditor() && titleField.isFocused() && titleField.charTyped(character, modifiers))
			return true;
		if (editing) {
			// Characters outside the allowed chat set are swallowed without being inserted.
			if (StringUtil.isAllowedChatCharacter(character))
				insert(String.valueOf(character));
			return true;
		}
		return super.charTyped(character, modifiers);
	}

	@Override
	public boolean keyPressed(int key, int scan, int modifiers) {
		if (journalEditor() && titleField.isFocused() && titleField.keyPressed(key, scan, modifiers))
			return true;
		if (editing) {
			String text = draft.pages().get(page);
			// Bit 2 of the GLFW modifier mask is Control; the key codes are GLFW: 256 Escape, 65
			// A, 67 C, 86 V, 259 Backspace, 261 Delete.
			boolean control = (modifiers & 2) != 0 || hasControlDown();
			if (key == 256) {
				editing = false;
				return true;
			}
			if (control && key == 65) {
				selectedAll = true;
				return true;
			}
			if (control && key == 67) {
				// Copy always takes the whole page.
				minecraft.keyboardHandler.setClipboard(text);
				return true;
			}
			if (control && key == 86) {
				insert(minecraft.keyboardHandler.getClipboard());
				return true;
			}
			if (selectedAll && (key == 259 || key == 261)) {
				replace("");
				cursor = 0;
				selectedAll = false;
				return true;
			}
			switch (key) {
				// GLFW 257 and 335 are Enter and keypad Enter; 262 to 265 are the arrows; 268 and
				// 269 are Home and End.
				case 257, 335 -> insert("\n");
				case 259 -> {
					if (cursor > 0) {
						replace(text.substring(0, cursor - 1) + text.substring(cursor));
						cursor--;
					}
				}
				case 261 -> {
					if (cursor < text.length())
						replace(text.substring(0, cursor) + text.substring(cursor + 1));
				}
				case 262 -> cursor = Math.min(text.length(), cursor + 1);
				case 263 -> cursor = Math.max(0, cursor - 1);
				// Down and up move the caret 36 characters rather than one wrapped row.
				case 264 -> cursor = Math.min(text.length(), cursor + 36);
				case 265 -> cursor = Math.max(0, cursor - 36);
				case 268 -> cursor = 0;
				case 269 -> cursor = text.length();
				default -> {
				}
			}
			// Any key while editing re-wraps the caret and is consumed, so Escape and the
			// inventory key do not close the screen mid-edit.
			cachedPrefix = null;
			return true;
		}
		if (key == 256 || minecraft.options.keyInventory.matches(key, scan))
			flushDraft();
		return super.keyPressed(key, scan, modifiers);
	}

	@Override
	public void onClose() {
		flushDraft();
		super.onClose();
	}

	@Override
	public void removed() {
		// Flushes again in case the screen is removed without onClose; after an earlier flush,
		// draft equals lastSent and nothing is resent.
		flushDraft();
		super.removed();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void renderBackground(GuiGraphics g, int x, int y, float partial) {
		// Dims the whole window, then draws the panel in the same pass.
		g.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
		renderBg(g, partial, x, y);
	}

	@Override
	protected void renderBg(GuiGraphics g, float partial, int x, int y) {
		// Checked on every frame so a resource reload re-wraps text with the new font metrics.
		ensureResources();
		NativeDialogVisuals.frame(g, leftPos, topPos, imageWidth, imageHeight, DialogStyle.PROGRAMMER);
		ProgrammerDialog.Fill fill = (sx, sy, right, bottom, color) -> g.fill(leftPos + sx, topPos + sy, leftPos + right, topPos + bottom, color);
		ProgrammerDialog.frame(fill, imageHeight);
		if (journalEditor())
			ProgrammerDialog.paper(fill, imageHeight, editing, selectedAll, thumbTop(), thumbHeight(), maxScroll() > 0);
		for (Slot slot : menu.slots)
			if (slot.isActive())
				ProgrammerDialog.slot(fill, slot.x, slot.y);
	}

	@Override
	protected void renderLabels(GuiGraphics g, int x, int y) {
		g.drawString(font, "Card / Chip Programmer", 15, 8, 0xFFFFFFFF, false);
		for (int slot = 0; slot < 3; slot++)
			g.drawString(font, ProgrammerDialog.slotLabel(slot), ProgrammerDialog.slotLabelX(slot), 26, 0xFFCDD7E4, false);
		g.drawString(font, "Chip:", 15, 63, 0xFFCDD7E4, false);
		if (vehiclePage()) {
			if (vehicleShape != null) {
				// The batched GUI draws are flushed before and after the 3D vehicle preview so the
				// model is drawn separately from the surrounding 2D elements.
				g.flush();
				preview.draw(vehicleShape, NativeCredentialItems.company(input), g.pose().last().pose(), g.bufferSource(), 126.0F, 143.0F + extra() / 2.0F, 210.0F, 70.0F, 170.0F, 0.5F);
				g.flush();
			}
			if (vehicleName != null && !vehicleName.isEmpty())
				g.drawString(font, font.plainSubstrByWidth(vehicleName, 216), 18, 108, 0xFFCDD7E4, false);
		} else if (journalEditor()) {
			g.drawString(font, "Title:", 15, 109, 0xFFCDD7E4, false);
			List<FormattedCharSequence> text = paperLines();
			List<FormattedCharSequence> caret = cursorLines();
			if (editing) {
				// While editing, scroll follows the caret: up to its row when it is above the
				// view, down until it is the last visible row when it is below.
				if (caret.size() - 1 < scroll)
					scroll = Math.max(0, caret.size() - 1);
				if (caret.size() > scroll + visibleLines())
					scroll = caret.size() - visibleLines();
			}
			scroll = Math.max(0, Math.min(scroll, maxScroll()));
			for (int line = scroll; line < text.size() && line < scroll + visibleLines(); line++)
				g.drawString(font, text.get(line), 20, 128 + (line - scroll) * 9, 0xFFFFFFFF, false);
			// The caret is drawn only when its row is inside the visible window, at the wrapped
			// prefix width minus the caret glyph.
			if (editing && caret.size() > scroll && caret.size() <= scroll + visibleLines()) {
				int width = font.width(caret.getLast()) - font.width("_");
				g.drawString(font, "_", 20 + width, 128 + (caret.size() - 1 - scroll) * 9, 0xFFA0D8FF, false);
			}
			g.drawString(font, ProgrammerDialog.pageLabel(page), 49, 170 + extra(), 0xFFCDD7E4, false);
		}
		g.drawString(font, footer, 15, 190 + extra(), footerHealthy ? 0xFFA8DBB0 : 0xFFFF9999, false);
	}
}
