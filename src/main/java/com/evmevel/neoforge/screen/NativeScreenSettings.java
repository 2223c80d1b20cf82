/*
 * Holds one screen's persisted settings as an immutable record, validated in the compact
 * constructor. `fresh` builds defaults, and `read` decodes an NBT compound, using a `Catalog` to
 * check input ids and map material codes. `write` puts every field back into a compound, and
 * `withShallowDiagonal` returns an altered copy. `Saved` keeps a private copy of the loaded tag
 * and writes edits over it, so keys this record does not model survive. When the activation is
 * unchanged, `Saved` also restores that activation's original tag.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.persistence.HousingSettings;
import com.evmevel.persistence.ScreenData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.screen.VehicleInstrument;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * The durable settings document owned by one Screen-family instance.
 */
public record NativeScreenSettings(
	ScreenData scalar,
	HousingSettings housing,
	NativeScreenActivation activation,
	ChannelList channels,
	int channelLevel,
	boolean inverted,
	int primarySurface,
	int secondarySurface,
	boolean ceilingMounted,
	int ceilingPosition,
	int surfaceLayout,
	boolean surfaceTileSides,
	boolean shallowDiagonal
) {

	/**
	 * Rejects null parts, a `channelLevel` outside 0..15, a `ceilingPosition` outside -1..2 and
	 * any layout `TextureLayoutMode` refuses. Every instance that reaches `write` is therefore
	 * within those bounds.
	 */
	public NativeScreenSettings {
		Objects.requireNonNull(scalar);
		Objects.requireNonNull(housing);
		Objects.requireNonNull(activation);
		Objects.requireNonNull(channels);

		// A `ceilingPosition` of -1 is what `read` yields when the key is absent, and it is what
		// `write` turns back into a removed key.
		if (channelLevel < 0 || channelLevel > 15 || ceilingPosition < -1 || ceilingPosition > 2
			|| !TextureLayoutMode.valid(surfaceLayout))
			throw new IllegalArgumentException("Invalid screen scalar");
	}

	/**
	 * The housing is read from an empty compound, so it takes whatever `HousingSettings.read`
	 * yields with no keys present. A layout of 1 with tile sides on matches the fallback `read`
	 * chooses when no layout key is stored.
	 */
	public static NativeScreenSettings fresh(Catalog catalog) {
		ModernHousingTags housingTags = new ModernHousingTags(new CompoundTag());
		HousingSettings housing = HousingSettings.read(
			housingTags,
			0,
			false,
			catalog::material,
			catalog::validMaterial
		);

		return new NativeScreenSettings(
			new ScreenData("engineering_screen", false, 2, true, 1, catalog.defaultInput(),
				catalog.defaultInput(), -1, false, 0, false, 0),
			housing,
			NativeScreenActivation.LEGACY,
			ChannelList.EMPTY,
			0,
			false,
			-1,
			-1,
			false,
			-1,
			1,
			true,
			false
		);
	}

	/**
	 * Checks the diagonal key first, then decodes `ScreenData`, activation, housing and channels,
	 * and rebuilds the scalar part so it agrees with them. A malformed diagonal value, or a value
	 * the constructor rejects, surfaces as `IllegalArgumentException`.
	 */
	public static NativeScreenSettings read(CompoundTag root, Catalog catalog) {
		// The diagonal preference must be absent or a byte holding 0 or 1.
		String diagonalKey = "ShallowDiagonalScreen";
		// For example, a byte 2 throws, and an int 1 also throws because the tag type is not byte.
		if (root.contains(diagonalKey) && (!root.contains(diagonalKey, Tag.TAG_BYTE)
			|| root.getByte(diagonalKey) < 0 || root.getByte(diagonalKey) > 1))
			throw new IllegalArgumentException("Invalid diagonal Screen profile");

		ModernHousingTags tags = new ModernHousingTags(root);
		ScreenData decoded = ScreenData.read(
			tags,
			"engineering_screen",
			catalog.defaultInput(),
			catalog::validInput
		);
		NativeScreenActivation activation = NativeScreenActivation.read(root);

		HousingSettings housing = HousingSettings.read(
			tags,
			0,
			false,
			catalog::material,
			catalog::validMaterial
		);

		// Starts from the single scalar channel and switches to the stored array only when one
		// exists and `ChannelList.of` accepts it.
		ChannelList channels = ChannelList.of(decoded.redstoneChannel);
		if (root.contains("RedstoneChannels", Tag.TAG_INT_ARRAY)) {
			try {
				channels = ChannelList.of(root.getIntArray("RedstoneChannels"));
			} catch (IllegalArgumentException ignored) {
				// A corrupt channel list falls back to the scalar channel.
			}
		}

		// A negative activation mode keeps the decoded `redstoneEnabled`; a positive mode forces
		// true and zero forces false. The channel becomes the list's first entry and the texture
		// becomes the housing's main texture, so the copies cannot disagree.
		ScreenData scalar = new ScreenData(
			decoded.selectedScreen,
			activation.data().mode < 0 ? decoded.redstoneEnabled : activation.data().mode > 0,
			decoded.displayMode,
			decoded.framed,
			decoded.animationSpeedIndex,
			decoded.inputPanel,
			decoded.secondaryInputPanel,
			decoded.wallPosition,
			decoded.smallInput,
			channels.first(),
			decoded.channelSignal,
			housing.mainTexture
		);
		// A missing `SurfaceTileSides` key, or one that is not a byte, counts as true.
		boolean tileSides = !root.contains("SurfaceTileSides", Tag.TAG_BYTE)
			|| root.getBoolean("SurfaceTileSides");
		int layout = root.getInt("SurfaceTextureLayout");
		// With no valid stored layout, the layout follows the tile flag. For example,
		// `SurfaceTileSides` false and no layout key gives layout 0.
		if (!root.contains("SurfaceTextureLayout", Tag.TAG_INT)
			|| !TextureLayoutMode.valid(layout)) {
			layout = tileSides ? 1 : 0;
		}

		// A stored `ChannelLevel` of 20 clamps to 15, and -3 clamps to 0. If the key is absent,
		// the level is 15 when `channelSignal` is set and 0 otherwise. A stored `CeilingPosition`
		// is clamped to 0..2, so only an absent key yields -1.
		return new NativeScreenSettings(
			scalar,
			housing,
			activation,
			channels,
			root.contains("ChannelLevel", Tag.TAG_INT)
				? Math.max(0, Math.min(15, root.getInt("ChannelLevel")))
				: scalar.channelSignal ? 15 : 0,
			root.getBoolean("RedstoneInverted"),
			surface(root, "PrimarySurfaceTexture", catalog),
			surface(root, "SecondarySurfaceTexture", catalog),
			root.getBoolean("CeilingMounted"),
			root.contains("CeilingPosition", Tag.TAG_INT)
				? Math.max(0, Math.min(2, root.getInt("CeilingPosition"))) : -1,
			layout,
			tileSides,
			root.getBoolean(diagonalKey)
		);
	}

	/**
	 * Values passed by `VehicleInstrument.includes`, plus -5 and -4, are kept as stored. Other
	 * non-negative ints present under the key go through `catalog.material`, and everything else
	 * becomes -1.
	 */
	private static int surface(CompoundTag source, String key, Catalog catalog) {
		int value = source.getInt(key);
		return VehicleInstrument.includes(value) || value == -5
			|| value == -4 ? value : source.contains(key, Tag.TAG_INT) && value >= 0
				? catalog.material(value) : -1;
	}

	/**
	 * Returns the same instance when nothing changes, so callers can detect a no-op by identity.
	 */
	public NativeScreenSettings withShallowDiagonal(boolean value) {
		return value == shallowDiagonal ? this
			: new NativeScreenSettings(scalar, housing, activation, channels, channelLevel, inverted,
				primarySurface, secondarySurface, ceilingMounted, ceilingPosition, surfaceLayout,
				surfaceTileSides, value);
	}

	/**
	 * Scalar and housing keys are written first, then this record's own keys. A negative
	 * `wallPosition` or `ceilingPosition` removes its key. The diagonal key is written false only
	 * when already present, so a tag that never had it stays without it.
	 */
	public void write(CompoundTag root) {
		ModernHousingTags tags = new ModernHousingTags(root);
		scalar.write(tags);
		housing.write(tags);
		activation.write(root);
		root.putIntArray("RedstoneChannels", channels.toArray());
		root.putBoolean("RedstoneInverted", inverted);
		root.putInt("ChannelLevel", channelLevel);
		root.putInt("PrimarySurfaceTexture", primarySurface);
		root.putInt("SecondarySurfaceTexture", secondarySurface);
		root.putBoolean("CeilingMounted", ceilingMounted);
		if (ceilingPosition >= 0) root.putInt("CeilingPosition", ceilingPosition);
		else root.remove("CeilingPosition");
		if (scalar.wallPosition < 0) root.remove("wallPosition");
		root.putInt("SurfaceTextureLayout", surfaceLayout);
		root.putBoolean("SurfaceTileSides", surfaceTileSides);
		if (shallowDiagonal) root.putBoolean("ShallowDiagonalScreen", true);
		else if (root.contains("ShallowDiagonalScreen")) root.putBoolean("ShallowDiagonalScreen", false);
	}

	/**
	 * Supplies the default input id, input and material validation, and the mapping from raw to
	 * stored material codes; `fresh`, `read` and `surface` depend on it.
	 */
	public interface Catalog {

		String defaultInput();

		boolean validInput(String id);

		boolean validMaterial(int encoded);

		int material(int raw);
	}

	/** A saved tag together with the settings read from it. */
	public static final class Saved {

		/**
		 * This copy is isolated from later changes to the caller's tag. Each edit starts from a
		 * fresh copy of it, so earlier edits never accumulate here.
		 */
		private final CompoundTag original;
		public final NativeScreenSettings settings;

		public Saved(CompoundTag root, Catalog catalog) {
			original = root.copy();
			settings = NativeScreenSettings.read(original, catalog);
		}

		/**
		 * Hands out a copy so callers cannot mutate the stored original.
		 */
		public CompoundTag unchanged() {
			return original.copy();
		}

		public CompoundTag edited(NativeScreenSettings edited) {
			// Starting from the original keeps every key that `write` does not touch.
			CompoundTag next = original.copy();
			edited.write(next);
			if (edited.activation.equals(settings.activation)) {
				// An unchanged activation keeps its original tag as it was.
				if (original.contains("DisplayActivation"))
					next.put("DisplayActivation", original.get("DisplayActivation").copy());
				else next.remove("DisplayActivation");
			}
			return next;
		}
	}
}
