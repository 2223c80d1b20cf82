/*
 * Merges one full display snapshot into existing screen settings. The constructor rejects
 * out-of-range values up front, and apply then checks names and housing against the catalog,
 * returning null when the catalog refuses. When a requested name is canonically equal to the
 * stored one, the stored spelling is kept. The activation mode follows the enabled flag. apply
 * returns the old settings instance itself when nothing differs, and otherwise builds a new
 * settings object that copies every field the snapshot does not cover.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.persistence.DisplayActivationData;
import com.evmevel.persistence.ScreenData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.screen.ScreenFamily;

import java.util.Objects;

/**
 * Applies one complete display configuration snapshot to the stored screen settings.
 *
 * <p>Selector names are checked against the {@link Catalog}; a stored name is kept
 * when its canonical form matches the requested one.</p>
 */
public record NativeScreenDisplayEdit(
		String screen, boolean enabled, boolean inverted, int playback, boolean framed, int speed,
		String input, String secondary, boolean small, int housing, ChannelList channels) {
	public NativeScreenDisplayEdit {
		// Names must be non-null and at most 256 characters, playback and speed must each be 0, 1
		// or 2, and housing must be non-negative; any breach throws, so apply never sees these
		// cases.
		if (!name(screen) || !name(input) || !name(secondary) || playback < 0 || playback > 2
				|| speed < 0 || speed > 2 || housing < 0 || channels == null) {
			throw new IllegalArgumentException("Screen selector choices");
		}
	}

	private static boolean name(String value) {
		return value != null && value.length() <= 256;
	}

	/**
	 * old and catalog are dereferenced without checks, so both must be non-null; an invalid family
	 * or catalog rejection yields null instead of an exception.
	 */
	public NativeScreenSettings apply(ScreenFamily family, NativeScreenSettings old, Catalog catalog) {
		if (family == null || !catalog.validScreen(screen) || !catalog.validInput(input)
				|| !catalog.validInput(secondary) || !catalog.validMaterial(housing)) return null;
		var data = old.scalar();
		// Keep the stored identity unless its canonical meaning changed.
		String nextScreen = Objects.equals(catalog.canonicalScreen(data.selectedScreen),
				catalog.canonicalScreen(screen)) ? data.selectedScreen : screen;
		String nextInput = Objects.equals(catalog.canonicalInput(data.inputPanel),
				catalog.canonicalInput(input)) ? data.inputPanel : input;
		String nextSecondary = Objects.equals(catalog.canonicalInput(data.secondaryInputPanel),
				catalog.canonicalInput(secondary)) ? data.secondaryInputPanel : secondary;
		// The housing index is resolved once, and the same texture id goes into both the scalar
		// data and the housing record.
		int main = catalog.material(housing);
		// Only keyboard families use the small-input flag; others keep the stored value.
		boolean nextSmall = family.keyboard ? small : data.smallInput;
		NativeScreenActivation activation = old.activation();
		// A negative stored mode is left alone. Otherwise enabling raises the mode to at least 1
		// (0 becomes 1, 3 stays 3), and disabling sets it to 0.
		if (activation.data().mode >= 0) {
			DisplayActivationData next = activation.data().withMode(
					enabled ? Math.max(1, activation.data().mode) : 0);
			// Replace the activation only when the mode actually changed.
			if (next != activation.data()) activation = new NativeScreenActivation(next);
		}
		// Every stored field is compared, including activation by identity, so an edit that
		// changes nothing hands back the same old instance.
		if (nextScreen.equals(data.selectedScreen) && enabled == data.redstoneEnabled
				&& inverted == old.inverted() && playback == data.displayMode && framed == data.framed
				&& speed == data.animationSpeedIndex && nextInput.equals(data.inputPanel)
				&& nextSecondary.equals(data.secondaryInputPanel) && nextSmall == data.smallInput
				&& main == data.housingTexture && main == old.housing().mainTexture
				&& channels.equals(old.channels()) && activation == old.activation()) return old;
		// wallPosition and channelSignal are carried over unchanged, and the scalar's channel slot
		// takes the first entry of the new channel list.
		ScreenData scalar = new ScreenData(nextScreen, enabled, playback, framed, speed,
				nextInput, nextSecondary, data.wallPosition, nextSmall, channels.first(),
				data.channelSignal, main);
		// Fields outside the snapshot are copied from old: channel level, surfaces, ceiling
		// placement, layout, tile sides and the shallow diagonal flag.
		return new NativeScreenSettings(scalar, old.housing().withMainTexture(main), activation,
				channels, old.channelLevel(), inverted, old.primarySurface(),
				old.secondarySurface(), old.ceilingMounted(), old.ceilingPosition(),
				old.surfaceLayout(), old.surfaceTileSides(), old.shallowDiagonal());
	}

	public interface Catalog extends NativeScreenSettings.Catalog {
		boolean validScreen(String screenName);

		String canonicalScreen(String screenName);

		String canonicalInput(String inputName);
	}
}
