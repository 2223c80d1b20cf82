/*
 * Forge client event handlers that, for container screens with a transmitter binding, hide each
 * button whose label contains "Transmitter" and draw a range slider, a local-redstone toggle and a
 * channel text field in its place, sending edited settings to the server. Each draw pass runs
 * layout before the screen's buttons are drawn and afterDraw after them. afterDraw renders the
 * controls, and restore then sets the anchor flag back so the next layout still finds that anchor.
 * Mouse and key events reach the controls first and are cancelled when consumed. Per-screen State
 * lives in STATES, and every edit path ends in save, which sends a packet only when something
 * changed.
 */
package com.evmevel.client;

import com.evmevel.navigation.NavigationSources;
import com.evmevel.network.MessageTransmitterSlot;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.InlineTransmitters;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.ui.InlineTransmissionDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.client.config.GuiButtonExt;
import net.minecraftforge.fml.client.config.GuiSlider;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Replaces a container screen's "Transmitter" button with inline range,
 * local-redstone and channel controls while the screen is drawn.
 */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class InlineTransmitterWidget {
	public static final int HEIGHT = 64;

	/**
	 * Looked up once through ReflectionHelper under either of the two names; buttons() reads the
	 * screen's list through it and wraps an access failure in IllegalStateException.
	 */
	private static final Field BUTTONS =
			ReflectionHelper.findField(GuiScreen.class, "buttonList", "field_146292_n");
	/**
	 * Weak keys let a closed screen and its placements be collected without explicit removal;
	 * every handler looks its screen up here and does nothing when no layout has stored an entry.
	 */
	private static final Map<GuiContainer, State> STATES = new WeakHashMap<>();

	private InlineTransmitterWidget() {
	}

	/**
	 * buttons is keyed by button identity, so a rebuilt button list with new button objects gets
	 * new entries; draft is the last placement whose anchor left the list, and it is handed to the
	 * next new placement so its values carry over.
	 */
	private static final class State {
		final Map<GuiButton, Placement> buttons = new IdentityHashMap<>();
		Placement draft;
	}

	/**
	 * Controls for one anchor: observed, observedRange and observedLocal are the values last read
	 * or sent, dirty marks edits not yet sent, and shown is recomputed by every layout.
	 */
	private static final class Placement {
		final GuiButton anchor;
		final GuiButton local;
		final int selector;
		final WeakReference<GuiContainer> owner;
		final GuiTextField field;
		final GuiSlider range;
		ChannelList observed;
		int observedRange;
		boolean observedLocal;
		boolean dirty;
		boolean shown;
		boolean navigation;
		/**
		 * Starts far back so the 40-unit window in the constructor fails for a placement that
		 * never saved, as long as field_70173_aa is not negative.
		 */
		int savedAt = -1_000;

		Placement(GuiContainer gui,
				GuiButton source,
				int selectorIndex,
				RedstoneChannelMember selectedMember,
				Placement previous) {
			anchor = source;
			selector = selectorIndex;
			owner = new WeakReference<>(gui);
			field = new GuiTextField(1980,
					Minecraft.func_71410_x().field_71466_p,
					source.field_146128_h + 100,
					source.field_146129_i + InlineTransmissionDialog.channelY(false),
					source.field_146120_f - 100,
					18);
			ChannelFields.configure(field);
			// Keep unsaved or just-saved values from a replaced placement.
			boolean retained = previous != null
					&& (previous.dirty || Minecraft.func_71410_x().field_71439_g.field_70173_aa
							- previous.savedAt <= 40);
			// Example: a placement saved at counter 100 and replaced at 130 is retained (130 - 100
			// = 30 <= 40), so its observed values and field text are reused instead of being
			// reread from the member; at 141 they are reread.
			observed = retained ? previous.observed
					: TransmitterSlots.channels(selectedMember);
			observedRange = retained ? previous.observedRange : selectedMember.transmissionRange();
			observedLocal = retained ? previous.observedLocal
					: TransmitterSlots.localRedstone(selectedMember.channelTile());
			field.func_146180_a(retained ? previous.field.func_146179_b()
					: ChannelFields.text(observed));
			// Only unsaved edits stay dirty; a recent save alone is copied without forcing another
			// send.
			dirty = retained && previous.dirty;
			if (retained) {
				savedAt = previous.savedAt;
			}
			local = new GuiButtonExt(1982,
					source.field_146128_h,
					source.field_146129_i + 22,
					source.field_146120_f,
					20, "");
			// The slider spans indexes 0 to 6 of TransmitterSlots.RANGES and starts at
			// index(observedRange); its callback snaps to the whole index, relabels and saves, but
			// rangeReady is false until range is assigned, so a callback run before then only
			// relabels.
			range = new GuiSlider(1981, source.field_146128_h,
					source.field_146129_i, source.field_146120_f,
					20, "", "", 0D,
					6.0, InlineTransmitterWidget.index(observedRange),
					false, true, slider -> {
						int selected = slider.getValueInt();
						slider.setValue(selected);
						slider.field_146126_j = InlineTransmissionDialog.rangeLabel(selected);
						GuiContainer current = owner.get();
						if (current != null && rangeReady()) {
							InlineTransmitterWidget.save(current, this);
						}
					});
			range.field_146126_j = "Range: " + observedRange + " blocks";
			label();
			// For a TileEntityConstructor with a positive NavigationSources.radius, the local
			// toggle is switched off through its two flags and the field moves to the
			// channelY(true) row, which layout keeps using via navigation.
			navigation = selectedMember instanceof TileEntityConstructor
					&& NavigationSources.radius((TileEntityConstructor) selectedMember) > 0;
			if (navigation) {
				local.field_146124_l = false;
				local.field_146125_m = false;
				field.field_146210_g = source.field_146129_i
						+ InlineTransmissionDialog.channelY(true);
			}
		}

		boolean rangeReady() {
			return range != null;
		}

		void label() {
			local.field_146126_j = InlineTransmissionDialog.localLabel(observedLocal);
		}
	}

	/**
	 * Finds the slider index by linear search; a range not present in RANGES falls back to index
	 * 2.
	 */
	private static int index(int selectedRange) {
		for (int i = 0; i < TransmitterSlots.RANGES.length; i++) {
			if (TransmitterSlots.RANGES[i] == selectedRange) {
				return i;
			}
		}
		return 2;
	}

	@SuppressWarnings("unchecked")
	private static List<GuiButton> buttons(GuiScreen gui) {
		try {
			return (List<GuiButton>) BUTTONS.get(gui);
		} catch (IllegalAccessException badForge) {
			throw new IllegalStateException(badForge);
		}
	}

	/**
	 * Sends nothing when the field does not parse, leaving the text and dirty flag as they are, or
	 * when channels and range are unchanged and dirty is clear; a local-toggle change alone is
	 * sent because the toggle sets dirty. After sending, the sent values become the observed
	 * baseline, dirty clears and savedAt takes the current counter for the retention window.
	 */
	private static void save(GuiContainer gui, Placement placement) {
		ChannelList requested = ChannelFields.parse(placement.field);
		if (requested == null) {
			return;
		}
		int requestedRange = TransmitterSlots.RANGES[placement.range.getValueInt()];
		if (!placement.dirty && requested.equals(placement.observed)
				&& requestedRange == placement.observedRange) {
			return;
		}
		PacketHandler.INSTANCE.sendToServer(MessageTransmitterSlot.settings(
				gui.field_147002_h.field_75152_c, placement.selector, requested,
				requestedRange, placement.observedLocal));
		placement.observed = requested;
		placement.observedRange = requestedRange;
		placement.dirty = false;
		placement.savedAt = Minecraft.func_71410_x().field_71439_g.field_70173_aa;
	}

	/** Hides each visible "Transmitter" button and positions its merged controls. */
	private static State layout(GuiContainer gui) {
		Minecraft mc = Minecraft.func_71410_x();
		// Returns null before touching STATES when there is no player or no binding.
		if (mc.field_71439_g == null) {
			return null;
		}
		InlineTransmitters.attach(gui.field_147002_h, mc.field_71439_g);
		InlineTransmitters.Binding binding = InlineTransmitters.binding(gui.field_147002_h);
		if (binding == null) {
			return null;
		}
		State state = STATES.computeIfAbsent(gui, ignored -> new State());
		List<GuiButton> current = buttons(gui);
		// Anchors gone from the list, as after the screen rebuilds its buttons, are saved and
		// dropped; the last one becomes draft so the replacement button's placement inherits its
		// unsaved text.
		Iterator<Map.Entry<GuiButton, Placement>> removed = state.buttons.entrySet().iterator();
		while (removed.hasNext()) {
			Map.Entry<GuiButton, Placement> old = removed.next();
			if (!current.contains(old.getKey())) {
				save(gui, old.getValue());
				state.draft = old.getValue();
				removed.remove();
			}
		}
		// Cleared first so placements whose anchor is missing or filtered out this frame end up
		// unshown and are saved below.
		for (Placement placement : state.buttons.values()) {
			placement.shown = false;
		}
		for (GuiButton button : current) {
			// Only buttons still flagged by field_146125_m and labelled with Transmitter count as
			// anchors; restore sets that flag back after each draw so the same button passes this
			// test next frame.
			if (!button.field_146125_m || !button.field_146126_j.contains("Transmitter")) {
				continue;
			}
			// Every anchor uses binding.source(0) and selector 0.
			RedstoneChannelMember display = binding.source(0);
			if (display == null || !TransmitterSlots.supported(display)) {
				continue;
			}
			// The anchor is resized and moved first, and each control then copies its geometry:
			// range on the anchor row, local 22 below, and the field starting 100 to the right and
			// 100 narrower.
			button.field_146120_f = InlineTransmissionDialog.width(gui.getXSize());
			button.field_146128_h = InlineTransmissionDialog.x(gui.getGuiLeft(), gui.getXSize());
			Placement placement = state.buttons.get(button);
			if (placement == null) {
				placement = new Placement(gui, button, 0, display, state.draft);
				state.buttons.put(button, placement);
			}
			placement.shown = true;
			placement.range.field_146120_f = button.field_146120_f;
			placement.local.field_146120_f = button.field_146120_f;
			placement.field.field_146218_h = button.field_146120_f - 100;
			placement.range.field_146128_h = button.field_146128_h;
			placement.range.field_146129_i = button.field_146129_i;
			placement.local.field_146128_h = button.field_146128_h;
			placement.local.field_146129_i = button.field_146129_i + 22;
			placement.field.field_146209_f = button.field_146128_h + 100;
			placement.field.field_146210_g = button.field_146129_i
					+ InlineTransmissionDialog.channelY(placement.navigation);
			// Screens listed in sharedScreen get their channel field turned off, and the mouse,
			// key and draw paths all skip a field in that state.
			placement.field.func_146189_e(!sharedScreen(gui));
			// Hides the anchor for the screen's own draw pass; restore shows it again afterwards.
			button.field_146125_m = false;
		}
		// Placements left unshown are saved, and their field is unfocused and turned off so it no
		// longer takes keys.
		for (Placement placement : state.buttons.values()) {
			if (!placement.shown) {
				save(gui, placement);
				placement.field.func_146195_b(false);
				placement.field.func_146189_e(false);
			}
		}
		return state;
	}

	/**
	 * Only shown placements are reset, so an anchor that this layout skipped stays as the screen
	 * left it.
	 */
	private static void restore(State state) {
		if (state == null) {
			return;
		}
		for (Placement placement : state.buttons.values()) {
			if (placement.shown) {
				placement.anchor.field_146125_m = true;
			}
		}
	}

	/** Number of anchor buttons tracked for the screen. */
	static int retainedAnchors(GuiContainer gui) {
		State state = STATES.get(gui);
		return state == null ? 0 : state.buttons.size();
	}

	/** The channel field of the first shown placement, or null. */
	static GuiTextField channelsField(GuiContainer gui) {
		State state = STATES.get(gui);
		if (state != null) {
			for (Placement placement : state.buttons.values()) {
				if (placement.shown) {
					return placement.field;
				}
			}
		}
		return null;
	}

	/** The range and local buttons of all shown placements. */
	static List<GuiButton> controls(GuiContainer gui) {
		State state = STATES.get(gui);
		List<GuiButton> result = new ArrayList<>();
		if (state != null) {
			for (Placement placement : state.buttons.values()) {
				if (placement.shown) {
					result.add(placement.range);
					result.add(placement.local);
				}
			}
		}
		return result;
	}

	/** Return true when the click is consumed by the merged controls. */
	static boolean mouseInput(GuiContainer gui, int x, int y, int button) {
		State state = STATES.get(gui);
		if (state == null) {
			return false;
		}
		// Shown placements are tried in order. A left press on the slider is consumed, and a left
		// or right press on the toggle flips observedLocal, marks dirty and saves at once. A press
		// outside the field saves pending text first, and the field still receives the press, but
		// only a hit inside the field is consumed.
		for (Placement placement : state.buttons.values()) {
			if (!placement.shown) {
				continue;
			}
			if (button == 0 && placement.range.func_146116_c(
					Minecraft.func_71410_x(), x, y)) {
				return true;
			}
			if ((button == 0 || button == 1) && placement.local.func_146116_c(
					Minecraft.func_71410_x(), x, y)) {
				placement.observedLocal = !placement.observedLocal;
				placement.label();
				placement.dirty = true;
				save(gui, placement);
				return true;
			}
			// Hand-made bounds test, half-open on the right and bottom edges.
			boolean hit = placement.field.func_146176_q()
					&& x >= placement.field.field_146209_f
					&& x < placement.field.field_146209_f + placement.field.field_146218_h
					&& y >= placement.field.field_146210_g
					&& y < placement.field.field_146210_g + placement.field.field_146219_i;
			if (!hit) {
				save(gui, placement);
			}
			if (placement.field.func_146176_q()) {
				placement.field.func_146192_a(x, y, button);
			}
			if (hit) {
				return true;
			}
		}
		return false;
	}

	/** Return true when the visible compact channel field owns the keyboard event. */
	static boolean keyInput(GuiContainer gui, char typed, int keyCode) {
		State state = STATES.get(gui);
		if (state == null) {
			return false;
		}
		// Only the first shown placement whose field passes both checks handles the key.
		for (Placement placement : state.buttons.values()) {
			if (!placement.shown || !placement.field.func_146176_q()
					|| !placement.field.func_146206_l()) {
				continue;
			}
			// Enter and Escape commit and unfocus; Escape then returns false so the screen still
			// processes it, while Enter is consumed.
			if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER
					|| keyCode == Keyboard.KEY_ESCAPE) {
				save(gui, placement);
				placement.field.func_146195_b(false);
				return keyCode != Keyboard.KEY_ESCAPE;
			}
			// Every other key is consumed while the field is active, but dirty is set only when
			// func_146201_a returns true.
			if (placement.field.func_146201_a(typed, keyCode)) {
				placement.dirty = true;
			}
			return true;
		}
		return false;
	}

	/** Lays out the merged controls before the screen draws its buttons. */
	@SubscribeEvent
	public static void beforeDraw(GuiScreenEvent.DrawScreenEvent.Pre event) {
		if (event.getGui() instanceof GuiContainer) {
			layout((GuiContainer) event.getGui());
		}
	}

	/** Saves pending edits on any button action and cancels actions of tracked anchors. */
	@SubscribeEvent
	public static void action(GuiScreenEvent.ActionPerformedEvent.Pre event) {
		// Any button action first sends pending edits of all placements, and then an action from a
		// tracked anchor is cancelled so it does not reach the screen.
		if (!(event.getGui() instanceof GuiContainer)) {
			return;
		}
		GuiContainer gui = (GuiContainer) event.getGui();
		State state = STATES.get(gui);
		if (state == null) {
			return;
		}
		for (Placement placement : state.buttons.values()) {
			save(gui, placement);
		}
		if (state.buttons.containsKey(event.getButton())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void mouse(GuiScreenEvent.MouseInputEvent.Pre event) {
		// Events without a button, such as plain movement, are ignored.
		if (!(event.getGui() instanceof GuiContainer) || Mouse.getEventButton() < 0) {
			return;
		}
		GuiContainer gui = (GuiContainer) event.getGui();
		// On release, every slider gets func_146118_a(0, 0), shown or not, and nothing is
		// consumed.
		if (!Mouse.getEventButtonState()) {
			State cleanup = STATES.get(gui);
			if (cleanup != null) {
				for (Placement placement : cleanup.buttons.values()) {
					placement.range.func_146118_a(0, 0);
				}
			}
			return;
		}
		Minecraft mc = Minecraft.func_71410_x();
		// Raw coordinates are scaled to screen units and y is flipped from bottom-up: with a
		// 1708x960 display and an 854x480 screen, event (400, 960) gives x = 200 and y = 480 - 480
		// - 1 = -1, while event y 0 gives 479.
		int x = Mouse.getEventX() * gui.field_146294_l / mc.field_71443_c;
		int y = gui.field_146295_m - Mouse.getEventY() * gui.field_146295_m
				/ mc.field_71440_d - 1;
		if (mouseInput(gui, x, y, Mouse.getEventButton())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void key(GuiScreenEvent.KeyboardInputEvent.Pre event) {
		if (event.getGui() instanceof GuiContainer && Keyboard.getEventKeyState()
				&& keyInput((GuiContainer) event.getGui(), Keyboard.getEventCharacter(),
						Keyboard.getEventKey())) {
			event.setCanceled(true);
		}
	}

	/** Saves pending edits of the current container screen before a screen initialises. */
	@SubscribeEvent
	public static void closed(GuiScreenEvent.InitGuiEvent.Pre event) {
		// The event's screen is the one being initialised, so the displayed container screen is
		// read from field_71462_r instead, and its placements are saved before the change.
		if (!(Minecraft.func_71410_x().field_71462_r instanceof GuiContainer)) {
			return;
		}
		GuiContainer gui = (GuiContainer) Minecraft.func_71410_x().field_71462_r;
		State state = STATES.get(gui);
		if (state == null) {
			return;
		}
		for (Placement placement : state.buttons.values()) {
			save(gui, placement);
		}
	}

	@SubscribeEvent
	public static void afterDraw(GuiScreenEvent.DrawScreenEvent.Post event) {
		if (!(event.getGui() instanceof GuiContainer)) {
			return;
		}
		GuiContainer gui = (GuiContainer) event.getGui();
		State state = STATES.get(gui);
		Minecraft mc = Minecraft.func_71410_x();
		if (state == null) {
			return;
		}
		// restore runs in finally, so anchors get their flag back even if drawing throws.
		DialogOverlay.prepare();
		try {
			if (state != null) {
				for (Placement placement : state.buttons.values()) {
					if (placement.shown) {
						placement.range.func_191745_a(mc, event.getMouseX(), event.getMouseY(),
								event.getRenderPartialTicks());
						placement.local.func_191745_a(mc, event.getMouseX(), event.getMouseY(),
								event.getRenderPartialTicks());
						placement.field.func_146194_f();
						if (placement.field.func_146176_q()) {
							// The label text depends on whether the screen is a GuiCockpit; it
							// sits at the anchor's left edge, 5 below the field's top.
							mc.field_71466_p.func_78276_b(gui instanceof GuiCockpit
									? "Default channels" : "Transmit channels",
									placement.anchor.field_146128_h,
									placement.field.field_146210_g + 5, 0xDAE8F0);
						}
					}
				}
			}
		} finally {
			restore(state);
		}
	}

	/**
	 * Screen classes whose channel field layout turns off.
	 */
	private static boolean sharedScreen(GuiContainer gui) {
		return gui instanceof GuiAnimatedScreenSelector
				|| gui instanceof GuiProgrammableInput
				|| gui instanceof GuiProgrammableHalfConsole
				|| gui instanceof GuiRedstoneScreen;
	}
}
