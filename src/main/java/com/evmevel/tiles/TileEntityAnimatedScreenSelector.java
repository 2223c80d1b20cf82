/*
 * Holds every setting of one screen or housing block and turns them into what is drawn.
 * appearance() combines the stored choices, the block's screen family and the current redstone
 * level into a ScreenAppearance, and many getters read through it. Setters share one pattern:
 * normalise or validate, return if nothing changed, store, then call changed(), which bumps
 * settingsRevision, drops the cached wall mesh, notifies JoinedDisplayPower and resends the block.
 * writeSettings saves every field and func_145839_a reads them back, which also serves client
 * updates through onDataPacket. Loading happens in two phases: onLoad defers finishLoading to join
 * the channels, and both unload paths undo that.
 */
package com.evmevel.tiles;

import com.evmevel.animation.ScreenBehavior;
import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.ScreenChipSupport;
import com.evmevel.blocks.WallChunkState;
import com.evmevel.persistence.DisplayActivationData;
import com.evmevel.persistence.HousingSettings;
import com.evmevel.persistence.NbtPrimitiveData;
import com.evmevel.persistence.PanelGlassSettings;
import com.evmevel.persistence.ScreenData;
import com.evmevel.persistence.StairState;
import com.evmevel.persistence.WallSettings;
import com.evmevel.programmer.ProgrammerJournalView;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.JoinedDisplayPower;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.screen.GlassVehicleDisplay;
import com.evmevel.screen.ScreenAppearance;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.surface.TextureJoinOwner;
import com.evmevel.surface.TextureJoinSettings;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * The programmable screen and housing tile: the selected display and input artwork, playback,
 * housing finish, frame and glass appearance, wall, stair and ceiling geometry, display activation
 * by redstone, wireless channels, redstone row screens and an embedded chip reader. Every change
 * bumps the settings revision, marks the tile dirty and resends the block.
 */
public class TileEntityAnimatedScreenSelector extends TileEntity implements RedstoneChannelMember, TextureJoinOwner {
	/** Surface choice that shows the vehicle status panel. */
	public static final int VEHICLE_SURFACE = VehicleInstrument.STATUS.choice;
	/** Surface choices: -1 the display's own artwork, -2 redstone rows, -4 the chip, -5 navigation. */
	public static final int REDSTONE_SURFACE = -2, CHIP_SURFACE = -4, NAVIGATION_SURFACE = -5;
	/**
	 * Indexed by surface slot, in the same order as redstoneScreens: 0 primary, 1 secondary, 2
	 * split top, 3 split bottom.
	 */
	private static final String[] REDSTONE_TAGS = {
			"RedstonePrimary", "RedstoneSecondary", "RedstoneSplitTop", "RedstoneSplitBottom"};
	private static final String CHIP_TAG = "ScreenChipReader";
	private static final String DEFAULT_SCREEN = "engineering_screen";
	/**
	 * Must stay declared above INPUT_PANELS: inputPanels() fills it during static initialisation
	 * and would find it null otherwise.
	 */
	private static final Map<String, Integer> INPUT_FRAMES = new HashMap<>();
	/** Input panel ids in catalog order; the first is the default. */
	public static final String[] INPUT_PANELS = inputPanels();
	/**
	 * One atomic counter shared by all tiles, bumped whenever any tile's porthole or diagonal
	 * geometry changes.
	 */
	private static final AtomicLong PORTHOLE_REVISION = new AtomicLong();

	public final FrameAppearance frameAppearance = new FrameAppearance();
	/**
	 * Both helpers receive this tile and are saved and loaded together with its own settings.
	 */
	public final GlassPlayback glassPlayback = new GlassPlayback(this);
	public final ContainedFluids fluids = new ContainedFluids(this);
	/** Display activation by redstone state; LEGACY until configured. */
	public DisplayActivationData activation = DisplayActivationData.LEGACY;
	/** The joined display rectangle this screen shares power with; kept by JoinedDisplayPower. */
	public JoinedDisplayPower.Group joinedDisplayPower;
	/** Cached wall chunk mesh; kept by the client bake. */
	public volatile WallChunkState wallChunk;
	/**
	 * Journal page shown by the chip surface; reset to 0 when the chip changes and saved only when
	 * positive.
	 */
	public int chipPage;

	private String selectedScreen = DEFAULT_SCREEN;
	private boolean redstoneEnabled;
	private int displayMode = ScreenBehavior.MODE_ANIMATED;
	private boolean framed = true;
	private int animationSpeedIndex = ScreenBehavior.DEFAULT_SPEED_INDEX;
	private String inputPanel = INPUT_PANELS[0];
	private String secondaryInputPanel = INPUT_PANELS[0];
	/**
	 * -1 means nothing is stored: getWallPosition(int) then returns the caller's fallback, and the
	 * key is removed on save.
	 */
	private int wallPosition = -1;
	private boolean smallInput;
	private ChannelList channels = ChannelList.EMPTY;
	private boolean channelSignal;
	private int channelLevel;
	private boolean redstoneInverted;
	private int housingTexture;
	/**
	 * -1 means no separate side finish is stored.
	 */
	private int sideTexture = -1;
	/**
	 * -1 leaves the layout to the rule in HousingSettings, which picks it from slabTileSides.
	 */
	private int mainTextureLayout = -1;
	private boolean slabTileSides;
	private FaceTextures faceTextures = FaceTextures.DEFAULT;
	/**
	 * -1 shows the display's own artwork; the negative constants above select the special
	 * surfaces.
	 */
	private int primarySurface = -1, secondarySurface = -1;
	private boolean ceilingMounted;
	/**
	 * -1 means nothing is stored; getCeilingPosition then returns its fallback, and the key is
	 * removed on save.
	 */
	private int ceilingPosition = -1;
	/**
	 * Starts at 1 to match surfaceTileSides being on; loading derives the same pairing when no
	 * layout was saved.
	 */
	private int surfaceTextureLayout = 1;
	private boolean surfaceTileSides = true;
	private boolean shallowDiagonalScreen;
	private boolean diagonalFullWidth, diagonalHalfHeight, joinPortholes;
	private int diagonalFill, diagonalJoin, portholeShape;
	private int stairTread = 8, stairRoll;
	private PanelGlassSettings glass = PanelGlassSettings.fresh();
	private int glassVehicleDisplay = GlassVehicleDisplay.NONE;
	private TextureJoinSettings textureJoin = TextureJoinSettings.DEFAULT;
	/**
	 * Becomes true once join settings are chosen or found in a save, and is passed to
	 * textureJoin.write.
	 */
	private boolean textureJoinPresent;
	private boolean waterlogged;
	/** Saved redstone row screens by slot (primary, secondary, split top, split bottom); null when none. */
	private final NBTTagCompound[] redstoneScreens = new NBTTagCompound[4];
	private TileEntityTokenSlot chipReader;
	/**
	 * Increases on every change and every load so that readers can notice updates; it is not
	 * saved.
	 */
	private long settingsRevision;
	/**
	 * Keeps onLoad from scheduling finishLoading twice; the unload paths clear it.
	 */
	private boolean loaded;

	public TileEntityAnimatedScreenSelector() {}

	// ── Catalog ──

	private static String[] inputPanels() {
		List<String> ids = new ArrayList<>();
		// Read during static initialisation; a missing resource leaves the list empty instead of
		// failing.
		InputStream in = TileEntityAnimatedScreenSelector.class.getResourceAsStream("/assets/evmevel/data/screen_catalog.json");
		if (in != null) {
			try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				// An empty resource parses to a null root, which is treated as having no inputs.
				JsonObject root = new Gson().fromJson(reader, JsonObject.class);
				JsonArray inputs = root == null ? null : root.getAsJsonArray("inputs");
				if (inputs != null) for (JsonElement element : inputs) {
					JsonObject input = element.getAsJsonObject();
					String id = input.get("id").getAsString();
					// A missing "animated" counts as still, and missing "frames" counts as 1.
					boolean animated = input.has("animated") && input.get("animated").getAsBoolean();
					int frames = input.has("frames") ? input.get("frames").getAsInt() : 1;
					ids.add(id);
					// Still inputs have one frame; animated ones at least one.
					INPUT_FRAMES.put(id, animated ? Math.max(1, frames) : 1);
				}
			} catch (java.io.IOException | RuntimeException e) {
				// Malformed JSON is rethrown together with IO errors, so a bad catalog stops class
				// initialisation instead of yielding a partial list.
				throw new IllegalStateException("Unreadable screen catalog", e);
			}
		}
		// Guarantees that INPUT_PANELS[0] exists, because both panel fields start from it.
		if (ids.isEmpty()) ids.add("blank");
		return ids.toArray(new String[0]);
	}

	public static boolean isValidInputPanel(String id) {
		// Checks the canonical name, so a retired panel id still counts as valid; the setters then
		// store the id as given.
		return id != null && Arrays.asList(INPUT_PANELS).contains(ScreenHousingTextures.canonicalInput(id));
	}

	/** Frames of an input panel's artwork; unknown ids have one. */
	public static int getInputFrameCount(String id) {
		if (id == null) return 1;
		// Looked up by canonical name, so a retired id reports its replacement's frame count.
		Integer frames = INPUT_FRAMES.get(ScreenHousingTextures.canonicalInput(id));
		return frames == null ? 1 : frames;
	}

	public static String redstoneTag(int slot) {
		// The slot must be 0..3, or the array access throws.
		return REDSTONE_TAGS[slot];
	}

	/** Screen families take display activation; plain housings do not. */
	public static boolean supportsActivation(Block block) {
		return family(block) != null;
	}

	private static ScreenFamily family(Block block) {
		ResourceLocation id = block == null ? null : block.getRegistryName();
		// A block without a registry name, or one whose name matches no family, has no family.
		return id == null ? null : ScreenFamily.fromId(id.func_110623_a());
	}

	public static long getPortholeRevision() {
		return PORTHOLE_REVISION.get();
	}

	// ── Change publication ──

	public long getSettingsRevision() {
		return settingsRevision;
	}

	/** Bumps the revision, marks the tile dirty and resends the block; render changes redraw around it. */
	private void changed() {
		settingsRevision++;
		// Dropping the cached mesh makes the client bake rebuild it from the new settings.
		wallChunk = null;
		// The joined display group re-evaluates shared power after any setting change.
		JoinedDisplayPower.changed(this);
		func_70296_d();
		// Without a world only the local state and revision change, with nothing resent.
		if (field_145850_b == null) return;
		IBlockState state = field_145850_b.func_180495_p(field_174879_c);
		// The current state is passed as both old and new, so the block itself is unchanged and
		// only its tile data is resent.
		field_145850_b.func_184138_a(field_174879_c, state, state, 3);
	}

	public void dropWallChunk() {
		wallChunk = null;
	}

	// ── Display selection and playback ──

	public String getSelectedScreen() { return selectedScreen; }

	public void setSelectedScreen(String id) {
		// Null, empty and unchanged ids are ignored; any other id is stored without checking it
		// against the catalog.
		if (id == null || id.isEmpty() || id.equals(selectedScreen)) return;
		selectedScreen = id;
		changed();
	}

	public String getInputPanel() { return inputPanel; }
	public String getSecondaryInputPanel() { return secondaryInputPanel; }

	/** Unknown input panels are ignored. */
	public void setInputPanel(String id) {
		// Validity is checked first, so a null id never reaches equals.
		if (!isValidInputPanel(id) || id.equals(inputPanel)) return;
		inputPanel = id;
		changed();
	}

	public void setSecondaryInputPanel(String id) {
		if (!isValidInputPanel(id) || id.equals(secondaryInputPanel)) return;
		secondaryInputPanel = id;
		changed();
	}

	public int getDisplayMode() { return displayMode; }

	public void setDisplayMode(int mode) {
		// Clamped before the comparison, so out-of-range modes that clamp to the current mode
		// change nothing.
		mode = ScreenBehavior.clampMode(mode);
		if (mode == displayMode) return;
		displayMode = mode;
		changed();
	}

	public boolean isFramed() { return framed; }

	public void setFramed(boolean value) {
		if (value == framed) return;
		framed = value;
		changed();
	}

	public int getAnimationSpeedIndex() { return animationSpeedIndex; }
	/** The stored speed, before any activation state override. */
	public int baseAnimationSpeed() { return animationSpeedIndex; }
	/**
	 * Ticks come from the appearance's speed, so activation-state overrides apply here, unlike in
	 * getAnimationSpeedIndex.
	 */
	public int getAnimationSpeedTicks() { return ScreenBehavior.animationTicks(appearance().animationSpeed); }

	public void setAnimationSpeedIndex(int index) {
		index = ScreenBehavior.clampSpeedIndex(index);
		if (index == animationSpeedIndex) return;
		animationSpeedIndex = index;
		changed();
	}

	public boolean isSmallInput() { return smallInput; }

	public void setSmallInput(boolean value) {
		if (value == smallInput) return;
		smallInput = value;
		changed();
	}

	/**
	 * Applies the version-1 display artwork default of display blocks (the bolted frame on a plain
	 * engineering screen); saved choices are kept.
	 */
	public void initializeDisplayArtwork(BlockAnimatedScreenSelector block) {
		// Works on a snapshot of the current settings. initializeDisplay edits it and reports
		// whether it applied anything, and only then are the frame and the framed flag read back.
		NBTTagCompound tag = writeSettings(new NBTTagCompound());
		if (!FrameAppearance.initializeDisplay(block, tag)) return;
		frameAppearance.read(tag);
		// An absent framed flag counts as framed.
		framed = !tag.func_150297_b("framed", 1) || tag.func_74767_n("framed");
		changed();
	}

	// ── Redstone and activation ──

	public boolean isRedstoneEnabled() { return redstoneEnabled; }

	public void setRedstoneEnabled(boolean value) {
		if (value == redstoneEnabled) return;
		redstoneEnabled = value;
		changed();
	}

	public boolean isRedstoneInverted() { return redstoneInverted; }

	public void setRedstoneInverted(boolean value) {
		if (value == redstoneInverted) return;
		redstoneInverted = value;
		changed();
	}

	/** A stored mode, else 1 with redstone enabled and 0 without. */
	public int activationMode() {
		// Example: mode -1 (never configured) with redstone enabled gives 1, while a stored 2
		// gives 2 whatever the flag says.
		return activation.mode < 0 ? (redstoneEnabled ? 1 : 0) : activation.mode;
	}

	public int activationTexture(int state) { return activation.texture(state); }
	public int activationPlayback(int state) { return activation.playback(state); }
	public int activationSpeed(int state) { return activation.speed(state); }

	/** The surface slot activation drives: 1 on half consoles, else 0. */
	public int activationSurfaceSlot() {
		ScreenFamily family = family(func_145838_q());
		// Blocks without a family drive slot 0.
		return family == null ? 0 : family.activationSlot();
	}

	/** Sets the mode and one state's texture, playback and speed; invalid choices are refused. */
	public boolean configureActivation(int mode, int state, int texture, int playback, int speed) {
		// Validating the raw values first means a refused call leaves activation and the redstone
		// flag untouched.
		if (!DisplayActivationData.valid(mode, state, texture, playback, speed, ScreenHousingTextures::validChoice)) return false;
		// configure returns a new value, which replaces the old one instead of being changed in
		// place.
		DisplayActivationData next = activation.configure(mode, state, texture, playback, speed, ScreenHousingTextures::validChoice);
		activation = next;
		// A positive mode drives redstone; mode 0 ignores it.
		redstoneEnabled = mode > 0;
		changed();
		return true;
	}

	/** The redstone level this screen sees: its channels, or the power at the joined display. */
	public int getSignalLevel() {
		int physical = field_145850_b == null ? 0 : JoinedDisplayPower.level(this);
		// Without a world only the channel level counts. Example: channel level 7 and 12 arriving
		// at the joined display give 12; the clamp keeps the result within 0..15.
		return Math.max(0, Math.min(15, Math.max(channelLevel, physical)));
	}

	/** The activation state 0..3 for the current signal. */
	public int activationState() { return appearance().state; }

	/** The playback shown now: 0 off, 1 static, 2 animated. */
	public int getEffectiveMode() { return appearance().effectiveMode; }

	/** The speed a surface plays at now. */
	public int effectiveSpeed(int slot) {
		ScreenAppearance appearance = appearance();
		// Slots 0 and 1 have their own speeds; any other slot gets the general animation speed.
		return slot == 1 ? appearance.secondarySpeed : slot == 0 ? appearance.primarySpeed : appearance.animationSpeed;
	}

	public int sharedArtworkTexture() { return appearance().sharedArtwork; }
	public int primaryArtworkTexture() { return appearance().primaryArtwork; }

	/** The shared appearance rule applied to this screen's settings and signal. */
	public ScreenAppearance appearance() {
		ScreenFamily family = family(func_145838_q());
		// Blocks outside every family are treated as plain screens.
		if (family == null) family = ScreenFamily.SCREEN;
		int level = getSignalLevel();
		// On families whose slot 0 is a half console, the native artwork is the input panel,
		// otherwise the selected screen; unknown ids map to index 0.
		int nativePrimary = family.half(0) ? ScreenHousingTextures.screenIndex(inputPanel)
				: ScreenHousingTextures.screenIndex(selectedScreen);
		// When activation drives slot 1, its native artwork is the secondary input panel.
		int nativeActivation = family.activationSlot() == 1 ? ScreenHousingTextures.screenIndex(secondaryInputPanel) : nativePrimary;
		// The powered flag is set by a channel signal or by any level above 0.
		return ScreenAppearance.compute(family, scalar(), activation, redstoneInverted,
				legalSurface(primarySurface), legalSurface(secondarySurface),
				primarySurface == REDSTONE_SURFACE, secondarySurface == REDSTONE_SURFACE, frameAppearance.split,
				level, channelSignal || level > 0, nativePrimary, nativeActivation);
	}

	private static int legalSurface(int surface) {
		// Values from -5 up pass unchanged; lower values survive only as vehicle instruments.
		// Example: -7 that is not an instrument becomes -1.
		return surface >= -5 || VehicleInstrument.includes(surface) ? surface : -1;
	}

	/** Called by the block when its own redstone input changes. */
	public void localInputChanged() {
		// Unlike changed(), this neither marks the tile dirty nor drops the wall mesh; it moves
		// the revision and resends the block with flag 2 before the final world call.
		JoinedDisplayPower.changed(this);
		settingsRevision++;
		if (field_145850_b != null) {
			IBlockState state = field_145850_b.func_180495_p(field_174879_c);
			field_145850_b.func_184138_a(field_174879_c, state, state, 2);
			field_145850_b.func_175664_x(field_174879_c);
		}
	}

	// ── Channels (RedstoneChannelMember) ──

	@Override public TileEntity channelTile() { return this; }
	@Override public int getRedstoneChannel() { return channels.first(); }
	/**
	 * Channels of 0 or below clear the list.
	 */
	@Override public void setRedstoneChannel(int channel) { setRedstoneChannels(channel > 0 ? ChannelList.of(channel) : ChannelList.EMPTY); }
	@Override public ChannelList getRedstoneChannels() { return channels; }

	@Override
	public void setRedstoneChannels(ChannelList next) {
		// Null and equal lists are ignored, so re-setting the same channels does not re-register.
		if (next == null || next.equals(channels)) return;
		ChannelList previous = channels;
		channels = next;
		// Only the server updates the channel registry, which is given the previous list together
		// with the tile.
		if (field_145850_b != null && !field_145850_b.field_72995_K) RedstoneChannels.channelChanged(this, previous);
		changed();
	}

	/** Screens transmit only through their redstone rows, never a local signal of their own. */
	@Override public boolean hasLocalRedstoneSignal() { return false; }

	@Override
	public void setChannelSignal(boolean on) {
		// On maps to the full level 15 and off to 0.
		setChannelLevel(on ? 15 : 0);
	}

	@Override
	public void setChannelLevel(int level) {
		level = Math.max(0, Math.min(15, level));
		// Example: 20 is clamped to 15; a repeat of 15 with the signal already on returns early.
		// The level is input rather than a setting, so it goes through localInputChanged and then
		// the same dirty marking changed() uses, which saves ChannelLevel.
		if (level == channelLevel && channelSignal == level > 0) return;
		channelLevel = level;
		channelSignal = level > 0;
		localInputChanged();
		func_70296_d();
	}

	// ── Surfaces ──

	/** The stored choice of a surface slot: 0 primary, 1 secondary, 2 split top, 3 split bottom. */
	public int baseSurfaceTexture(int slot) {
		// The split halves are stored in frameAppearance, not in this tile's own fields.
		switch (slot) {
			case 0: return primarySurface;
			case 1: return secondarySurface;
			case 2: return frameAppearance.splitTop;
			case 3: return frameAppearance.splitBottom;
			default: return -1;
		}
	}

	/** The choice a surface shows now; activation may override the full slots. */
	public int getSurfaceTexture(int slot) {
		// Only the full slots pass through appearance(); split halves always show their stored
		// choice.
		return slot == 0 || slot == 1 ? appearance().surface(slot) : baseSurfaceTexture(slot);
	}

	public void setSurfaceTexture(int slot, int choice) {
		// Compared against the stored value first, so an unknown slot, which reads as -1, returns
		// here when the choice is also -1.
		if (baseSurfaceTexture(slot) == choice) return;
		switch (slot) {
			case 0: primarySurface = choice; break;
			case 1: secondarySurface = choice; break;
			case 2: frameAppearance.splitTop = choice; break;
			case 3: frameAppearance.splitBottom = choice; break;
			// Unknown slots store nothing and publish nothing.
			default: return;
		}
		changed();
	}

	public boolean hasRedstoneScreen(int slot) { return baseSurfaceTexture(slot) == REDSTONE_SURFACE; }

	/** The rows shown on a redstone surface, kept over that slot's saved tag. */
	public RedstoneScreenContents redstoneScreen(int slot) { return RedstoneScreenContents.of(this, slot); }

	/** The per-slot saved row tags, for the row contents of this package. */
	NBTTagCompound[] redstoneScreenTags() { return redstoneScreens; }
	public boolean hasChipSurface(int slot) { return baseSurfaceTexture(slot) == CHIP_SURFACE; }
	public boolean hasNavigation(int slot) { return baseSurfaceTexture(slot) == NAVIGATION_SURFACE; }
	public boolean hasVehicleStatus(int slot) { return baseSurfaceTexture(slot) == VEHICLE_SURFACE; }
	public boolean hasVehicleStatusControls(int slot) { return VehicleInstrument.interactive(baseSurfaceTexture(slot)); }
	/**
	 * Covers every vehicle instrument choice, not only the status panel.
	 */
	public boolean hasVehiclePanel(int slot) { return VehicleInstrument.includes(baseSurfaceTexture(slot)); }

	public boolean splitDisplay() { return frameAppearance.split; }

	public boolean hasSplitVehiclePanel(int slot) {
		return frameAppearance.split && (VehicleInstrument.includes(frameAppearance.splitTop)
				|| VehicleInstrument.includes(frameAppearance.splitBottom));
	}

	public boolean hasSplitRedstone() {
		return frameAppearance.split && (frameAppearance.splitTop == REDSTONE_SURFACE
				|| frameAppearance.splitBottom == REDSTONE_SURFACE);
	}

	/** A split with a redstone half or an interactive vehicle panel takes clicks. */
	public boolean hasInteractiveSplit() {
		return hasSplitRedstone() || frameAppearance.split && (VehicleInstrument.interactive(frameAppearance.splitTop)
				|| VehicleInstrument.interactive(frameAppearance.splitBottom));
	}

	/**
	 * Without a split only the full slots publish rows; with one a half publishes when it holds its
	 * own rows, which hides slot 0, while slot 1 always publishes.
	 */
	public boolean publishesRedstoneRows(int slot) {
		boolean half = slot == 2 || slot == 3;
		if (!frameAppearance.split) return !half && hasRedstoneScreen(slot);
		if (half) return hasRedstoneScreen(slot);
		// Example: split on, top half redstone and slot 0 redstone: slot 2 publishes, slot 0 does
		// not, and slot 1 publishes only if it is redstone itself.
		return slot == 1 ? hasRedstoneScreen(1) : !hasSplitRedstone() && hasRedstoneScreen(0);
	}

	/** Re-publishes the rows after the split halves changed. */
	public void refreshSplitRows() {
		for (int slot = 2; slot < 4; slot++) {
			// Gives each redstone half an empty row tag if it has none, so it has a saved tag to
			// build on, then publishes the change.
			if (hasRedstoneScreen(slot) && redstoneScreens[slot] == null) redstoneScreens[slot] = new NBTTagCompound();
		}
		changed();
	}

	// ── Housing finish ──

	public int getHousingTexture() { return housingTexture; }

	public void setHousingTexture(int texture) {
		if (texture == housingTexture) return;
		housingTexture = texture;
		changed();
	}

	public int getSideTexture() { return sideTexture; }

	public void setSideTexture(int texture) {
		if (texture == sideTexture) return;
		sideTexture = texture;
		changed();
	}

	/** The layout in use: the stored one, else tiled with tiled sides and stretched without. */
	public int getMainTextureLayout() {
		// Builds a throwaway HousingSettings only to reuse its layout rule on the stored layout
		// and slabTileSides.
		return new HousingSettings(0, -1, mainTextureLayout, slabTileSides, false, new int[6]).layout();
	}

	public void setMainTextureLayout(int layout) {
		// Layouts that TextureLayoutMode rejects are ignored.
		if (!com.evmevel.render.TextureLayoutMode.valid(layout) || layout == mainTextureLayout) return;
		mainTextureLayout = layout;
		changed();
	}

	public boolean isSlabTileSides() { return slabTileSides; }

	public void setSlabTileSides(boolean value) {
		if (value == slabTileSides) return;
		slabTileSides = value;
		changed();
	}

	public int getSurfaceTextureLayout() { return surfaceTextureLayout; }

	public void setSurfaceTextureLayout(int layout) {
		if (!com.evmevel.render.TextureLayoutMode.valid(layout) || layout == surfaceTextureLayout) return;
		surfaceTextureLayout = layout;
		changed();
	}

	public FaceTextures getFaceTextures() { return faceTextures; }

	public void setFaceTextures(FaceTextures value) {
		if (value == null || value.equals(faceTextures)) return;
		faceTextures = value;
		changed();
	}

	@Override
	public TextureJoinSettings textureJoin() { return textureJoin; }

	@Override
	public void setTextureJoin(TextureJoinSettings settings) {
		if (settings == null || settings.equals(textureJoin)) return;
		textureJoin = settings;
		// From now on the join settings are saved as present.
		textureJoinPresent = true;
		changed();
	}

	// ── Ceiling, wall and diagonal geometry ──

	public boolean isCeilingMounted() { return ceilingMounted; }

	public void setCeilingMounted(boolean value) {
		if (value == ceilingMounted) return;
		ceilingMounted = value;
		changed();
	}

	/** The stored ceiling position 0..2, or the fallback when none is stored. */
	public int getCeilingPosition(int fallback) { return ceilingPosition < 0 ? fallback : ceilingPosition; }

	public void setCeilingPosition(int position) {
		// Example: 5 becomes 2 and -3 becomes 0, so this setter can never bring the position back
		// to -1.
		position = Math.max(0, Math.min(2, position));
		if (position == ceilingPosition) return;
		ceilingPosition = position;
		changed();
	}

	public int getWallPosition() { return wallPosition; }

	public int getWallPosition(int fallback) { return wallPosition < 0 ? fallback : wallPosition; }

	public void setWallPosition(int position) {
		position = Math.max(0, Math.min(2, position));
		if (position == wallPosition) return;
		wallPosition = position;
		changed();
	}

	public boolean isShallowDiagonalScreen() { return shallowDiagonalScreen; }

	public void setShallowDiagonalScreen(boolean value) {
		if (value == shallowDiagonalScreen) return;
		shallowDiagonalScreen = value;
		changed();
	}

	public boolean isDiagonalFullWidth() { return diagonalFullWidth; }
	public boolean isDiagonalHalfHeight() { return diagonalHalfHeight; }
	public int getDiagonalFill() { return diagonalFill; }
	public int getDiagonalJoin() { return diagonalJoin; }

	public void setDiagonalFullWidth(boolean value) {
		if (value == diagonalFullWidth) return;
		diagonalFullWidth = value;
		portholeChanged();
	}

	/** Geometry 0 is the plain diagonal, 1 full width and 2 half height (see WallSettings.geometry). */
	public void setDiagonalGeometry(int geometry, int fill) {
		// Any geometry other than 1 or 2 clears both flags, giving the plain diagonal.
		boolean half = geometry == 2, full = geometry == 1;
		// Fill is normalised before the comparison, so values that normalise to the current fill
		// change nothing.
		fill = WallSettings.fill(fill);
		if (half == diagonalHalfHeight && full == diagonalFullWidth && fill == diagonalFill) return;
		diagonalHalfHeight = half;
		diagonalFullWidth = full;
		diagonalFill = fill;
		portholeChanged();
	}

	public boolean isJoinPortholes() { return joinPortholes; }

	public void setJoinPortholes(boolean value) {
		if (value == joinPortholes) return;
		joinPortholes = value;
		portholeChanged();
	}

	public int getPortholeShape() { return portholeShape; }

	public void setPortholeShape(int shape) {
		// Normalised by WallSettings before the comparison.
		shape = WallSettings.portholeShape(true, shape);
		if (shape == portholeShape) return;
		portholeShape = shape;
		portholeChanged();
	}

	private void portholeChanged() {
		// Bumps the shared porthole counter as well as this tile's revision, then redraws the
		// 3×3×3 area around this position, so neighbouring blocks redraw too.
		PORTHOLE_REVISION.incrementAndGet();
		changed();
		if (field_145850_b != null)
			field_145850_b.func_175704_b(field_174879_c.func_177982_a(-1, -1, -1), field_174879_c.func_177982_a(1, 1, 1));
	}

	// ── Stairs ──

	public int stairTread() { return stairTread; }
	public int stairRoll() { return stairRoll; }
	/** Tread and roll packed as StairState packs them. */
	public int stairGeometry() { return StairState.packed(stairTread, stairRoll); }

	public void setStairGeometry(int tread, int roll) {
		// Invalid pairs and unchanged values are both ignored.
		if (!StairState.valid(tread, roll) || tread == stairTread && roll == stairRoll) return;
		stairTread = tread;
		stairRoll = roll;
		changed();
	}

	// ── Glass panel ──

	public int getGlassShade() { return glass.shade; }
	public int getGlassTint() { return glass.tint; }
	public int getGlassMaterial() { return glass.material; }
	public boolean isGlassStretch() { return glass.stretch; }
	public boolean isGlassTextureJoin() { return glass.textureJoin; }
	public boolean isGlassFramed() { return glass.framed; }
	public int getGlassTextureLayout() { return glass.textureLayout(); }

	private void setGlass(PanelGlassSettings next) {
		// Compared field by field; GlassMaterials is notified of every real change before the tile
		// publishes it.
		if (next.shade == glass.shade && next.tint == glass.tint && next.material == glass.material
				&& next.layout == glass.layout && next.stretch == glass.stretch
				&& next.textureJoin == glass.textureJoin && next.framed == glass.framed) return;
		glass = next;
		GlassMaterials.changed();
		changed();
	}

	public void setGlassShade(int shade) {
		if (!GlassTextures.valid(shade)) return;
		// Each setter copies the current settings and replaces one part. The constructor takes
		// shade, material, layout, stretch, tint, framed, textureJoin, in that order.
		setGlass(new PanelGlassSettings(shade, glass.material, glass.layout, glass.stretch, glass.tint, glass.framed, glass.textureJoin));
	}

	public void setGlassMaterial(int material) {
		// -1 is accepted without asking GlassMaterials.
		if (material != -1 && !GlassMaterials.valid(material)) return;
		setGlass(new PanelGlassSettings(glass.shade, material, glass.layout, glass.stretch, glass.tint, glass.framed, glass.textureJoin));
	}

	public void setGlassAppearance(int tint, boolean framed) {
		if (!GlassTextures.validTint(tint)) return;
		setGlass(new PanelGlassSettings(glass.shade, glass.material, glass.layout, glass.stretch, tint, framed, glass.textureJoin));
	}

	public void setGlassLayout(boolean stretch, boolean textureJoin) {
		setGlass(new PanelGlassSettings(glass.shade, glass.material, glass.layout, stretch, glass.tint, glass.framed, textureJoin));
	}

	public void setGlassTextureLayout(int layout) {
		if (!com.evmevel.render.TextureLayoutMode.valid(layout)) return;
		setGlass(new PanelGlassSettings(glass.shade, glass.material, layout, glass.stretch, glass.tint, glass.framed, glass.textureJoin));
	}

	public int getGlassVehicleDisplay() { return glassVehicleDisplay; }
	public boolean showsGlassVehicleDisplay() { return GlassVehicleDisplay.shown(glassVehicleDisplay); }

	public void setGlassVehicleDisplay(int choice) {
		// Clamped first, so out-of-range values that clamp to the current choice change nothing.
		choice = GlassVehicleDisplay.clamp(choice);
		if (choice == glassVehicleDisplay) return;
		glassVehicleDisplay = choice;
		changed();
	}

	// ── Water ──

	public boolean isWaterlogged() { return waterlogged; }

	public void setWaterlogged(boolean value) {
		if (value == waterlogged) return;
		waterlogged = value;
		changed();
	}

	// ── Chip reader ──

	/** The embedded chip reader, created on first use. */
	public TileEntityTokenSlot ownedChipReader() {
		// Created on first use and then kept; once it exists it is also saved.
		if (chipReader == null) chipReader = new TileEntityTokenSlot(true).forScreen(this);
		syncReader();
		return chipReader;
	}

	private void syncReader() {
		if (chipReader == null) return;
		// Keeps the reader's world and position in step with this tile, which may receive its own
		// world and position after the reader was made.
		if (chipReader.func_145831_w() != field_145850_b) chipReader.func_145834_a(field_145850_b);
		if (!chipReader.func_174877_v().equals(field_174879_c)) chipReader.func_174878_a(field_174879_c);
	}

	/** The inserted chip, or the empty stack. */
	public ItemStack ownedChip() {
		return chipReader == null ? ItemStack.field_190927_a : chipReader.func_70301_a(0);
	}

	/** The journal the chip of its reader (its own, or its group's) shows, or null without a chip. */
	public ProgrammerJournalView chipDisplay() {
		// ScreenChipSupport chooses which reader's chip to show, so a screen without its own chip
		// may still show one.
		ItemStack chip = ScreenChipSupport.stack(this);
		return chip.func_190926_b() ? null : ProgrammerJournalView.from(chip);
	}

	/** Called by the embedded reader when its chip changes. */
	public void chipChanged() {
		// A new chip starts on page 0.
		chipPage = 0;
		changed();
	}

	// ── Access ──

	/** The player must stand within 8 blocks of a screen that is still in place. */
	public boolean isUsableByPlayer(EntityPlayer player) {
		// Compares squared distance to the block centre: a player 7 blocks away (49) may use it,
		// one 9 blocks away (81) may not.
		return field_145850_b != null && field_145850_b.func_175625_s(field_174879_c) == this
				&& player.func_70092_e(field_174879_c.func_177958_n() + 0.5D, field_174879_c.func_177956_o() + 0.5D,
				field_174879_c.func_177952_p() + 0.5D) <= 64.0D;
	}

	// ── Persistence ──

	private ScreenData scalar() {
		// Snapshot of the fields ScreenData saves; only the first channel goes in here, and
		// ChannelData writes the full list separately.
		return new ScreenData(selectedScreen, redstoneEnabled, displayMode, framed, animationSpeedIndex, inputPanel,
				secondaryInputPanel, wallPosition, smallInput, channels.first(), channelSignal, housingTexture);
	}

	@Override
	public NBTTagCompound func_189515_b(NBTTagCompound tag) {
		super.func_189515_b(tag);
		// writeSettings is shared with initializeDisplayArtwork, which needs the same fields in a
		// fresh tag.
		return writeSettings(tag);
	}

	/** Writes every setting of this tile into the tag; keys of others stay as they were. */
	private NBTTagCompound writeSettings(NBTTagCompound tag) {
		NbtPrimitiveData tags = new NbtPrimitiveData(tag);
		scalar().write(tags);
		// ScreenData writes wallPosition as well; removing it when none is stored makes a later
		// load see it as absent.
		if (wallPosition < 0) tag.func_82580_o("wallPosition");
		HousingSettings.write(tags, housingTexture, sideTexture, mainTextureLayout, slabTileSides,
				faceTextures.enabled, faceTextures.choices());
		if (activation.mode < 0) tag.func_82580_o("DisplayActivation");
		else {
			// The existing compound is copied and overwritten, so any keys this code does not
			// write stay in it.
			NBTTagCompound saved = tag.func_74775_l("DisplayActivation").func_74737_b();
			saved.func_74768_a("Mode", activation.mode);
			saved.func_74783_a("Textures", activation.textures());
			saved.func_74783_a("Playback", activation.playback());
			saved.func_74783_a("Speeds", activation.speeds());
			tag.func_74782_a("DisplayActivation", saved);
		}
		ChannelData.write(tag, channels);
		tag.func_74757_a("RedstoneInverted", redstoneInverted);
		tag.func_74768_a("ChannelLevel", channelLevel);
		tag.func_74768_a("PrimarySurfaceTexture", primarySurface);
		tag.func_74768_a("SecondarySurfaceTexture", secondarySurface);
		tag.func_74757_a("CeilingMounted", ceilingMounted);
		// Only a stored position is saved; -1 removes the key.
		if (ceilingPosition >= 0) tag.func_74768_a("CeilingPosition", ceilingPosition);
		else tag.func_82580_o("CeilingPosition");
		tag.func_74768_a("SurfaceTextureLayout", surfaceTextureLayout);
		tag.func_74757_a("SurfaceTileSides", surfaceTileSides);
		// Saved only when true; an absent key reads back as false.
		if (shallowDiagonalScreen) tag.func_74757_a("ShallowDiagonalScreen", true);
		else tag.func_82580_o("ShallowDiagonalScreen");
		WallSettings.write(tags, diagonalFullWidth, diagonalHalfHeight, diagonalFill, diagonalJoin, joinPortholes, portholeShape);
		StairState.write(tags, stairTread, stairRoll);
		glass.write(tags);
		if (showsGlassVehicleDisplay()) tag.func_74768_a(GlassVehicleDisplay.TAG, glassVehicleDisplay);
		else tag.func_82580_o(GlassVehicleDisplay.TAG);
		textureJoin.write(tags, textureJoinPresent);
		if (waterlogged) tag.func_74757_a("Waterlogged", true);
		else tag.func_82580_o("Waterlogged");
		frameAppearance.write(tag);
		glassPlayback.write(tag);
		fluids.write(tag);
		for (int slot = 0; slot < REDSTONE_TAGS.length; slot++) {
			// Each saved row tag is copied out, so the written tag does not share it with this
			// tile.
			if (redstoneScreens[slot] != null) tag.func_74782_a(REDSTONE_TAGS[slot], redstoneScreens[slot].func_74737_b());
			else tag.func_82580_o(REDSTONE_TAGS[slot]);
		}
		// Without a reader the key is removed, and loading then discards any reader.
		if (chipReader != null) tag.func_74782_a(CHIP_TAG, chipReader.writeEmbedded());
		else tag.func_82580_o(CHIP_TAG);
		// Saved only when positive; loading treats an absent key as page 0.
		if (chipPage > 0) tag.func_74768_a("ChipPage", chipPage);
		return tag;
	}

	@Override
	public void func_145839_a(NBTTagCompound tag) {
		super.func_145839_a(tag);
		// Legacy screen ids are migrated on a copy, so the caller's tag stays as it was.
		if (FrameAppearance.needsLegacyScreen(tag)) {
			tag = tag.func_74737_b();
			FrameAppearance.migrateLegacyScreen(tag);
		}
		NbtPrimitiveData tags = new NbtPrimitiveData(tag);
		// Input panels are checked with isValidInputPanel and fall back to the first panel; the
		// screen falls back to DEFAULT_SCREEN.
		ScreenData data = ScreenData.read(tags, DEFAULT_SCREEN, INPUT_PANELS[0], TileEntityAnimatedScreenSelector::isValidInputPanel);
		selectedScreen = data.selectedScreen;
		displayMode = data.displayMode;
		framed = data.framed;
		animationSpeedIndex = data.animationSpeedIndex;
		inputPanel = data.inputPanel;
		secondaryInputPanel = data.secondaryInputPanel;
		wallPosition = data.wallPosition;
		smallInput = data.smallInput;
		channelSignal = data.channelSignal;
		// Saves without a housing texture keep the default this tile was built with.
		HousingSettings housing = HousingSettings.read(tags, housingTexture, slabTileSides,
				ScreenHousingTextures::canonicalChoice, ScreenHousingTextures::validChoice);
		housingTexture = housing.mainTexture;
		sideTexture = housing.sideTexture;
		mainTextureLayout = housing.rawLayout;
		slabTileSides = housing.tileSides;
		faceTextures = new FaceTextures(housing.facesEnabled, housing.faces());
		NBTTagCompound saved = tag.func_74775_l("DisplayActivation");
		// DisplayActivationData.read is told whether the compound exists and is given the choice
		// checks, so saved textures are validated and mapped to current choices.
		activation = DisplayActivationData.read(tag.func_150297_b("DisplayActivation", 10), saved.func_74762_e("Mode"),
				saved.func_74759_k("Textures"), saved.func_74759_k("Playback"), saved.func_74759_k("Speeds"),
				ScreenHousingTextures::validChoice, ScreenHousingTextures::canonicalChoice);
		// A stored activation mode decides the redstone flag: 0 off, above 0 on.
		redstoneEnabled = activation.mode < 0 ? data.redstoneEnabled : activation.mode > 0;
		// The single channel stored by ScreenData is handed to ChannelData as the fallback.
		channels = ChannelData.read(tag, data.redstoneChannel);
		redstoneInverted = tag.func_74767_n("RedstoneInverted");
		// Saves without ChannelLevel take 15 or 0 from the older on/off signal.
		channelLevel = tag.func_150297_b("ChannelLevel", 3) ? Math.max(0, Math.min(15, tag.func_74762_e("ChannelLevel")))
				: channelSignal ? 15 : 0;
		// Both surfaces go through surface(), which maps stored artwork to its current choice.
		primarySurface = surface(tag, "PrimarySurfaceTexture");
		secondarySurface = surface(tag, "SecondarySurfaceTexture");
		ceilingMounted = tag.func_74767_n("CeilingMounted");
		// Example: a stored 7 becomes 2; a missing key gives -1.
		ceilingPosition = tag.func_150297_b("CeilingPosition", 3) ? Math.max(0, Math.min(2, tag.func_74762_e("CeilingPosition"))) : -1;
		// An absent SurfaceTileSides counts as tiled.
		surfaceTileSides = !tag.func_150297_b("SurfaceTileSides", 1) || tag.func_74767_n("SurfaceTileSides");
		int layout = tag.func_74762_e("SurfaceTextureLayout");
		// An absent or invalid layout follows the tile-sides flag: 1 when tiled, 0 otherwise.
		surfaceTextureLayout = tag.func_150297_b("SurfaceTextureLayout", 3) && com.evmevel.render.TextureLayoutMode.valid(layout)
				? layout : surfaceTileSides ? 1 : 0;
		shallowDiagonalScreen = tag.func_74767_n("ShallowDiagonalScreen");
		WallSettings wall = WallSettings.read(tags);
		diagonalFullWidth = wall.fullWidth;
		diagonalHalfHeight = wall.halfHeight;
		diagonalFill = wall.fill;
		diagonalJoin = wall.join;
		joinPortholes = wall.joinPortholes;
		portholeShape = wall.portholeShape;
		StairState stair = StairState.read(tags);
		stairTread = stair.tread;
		stairRoll = stair.roll;
		glass = PanelGlassSettings.read(tags, GlassMaterials::clamp);
		glassVehicleDisplay = GlassVehicleDisplay.clamp(tag.func_74762_e(GlassVehicleDisplay.TAG));
		// Either join key alone marks the settings as present.
		textureJoinPresent = tag.func_74764_b(TextureJoinSettings.DIRECTION_TAG) || tag.func_74764_b(TextureJoinSettings.PARITY_TAG);
		textureJoin = TextureJoinSettings.read(tags);
		waterlogged = tag.func_74767_n("Waterlogged");
		frameAppearance.read(tag);
		glassPlayback.read(tag);
		fluids.read(tag);
		for (int slot = 0; slot < REDSTONE_TAGS.length; slot++)
			redstoneScreens[slot] = tag.func_150297_b(REDSTONE_TAGS[slot], 10) ? tag.func_74775_l(REDSTONE_TAGS[slot]).func_74737_b() : null;
		// A save without a reader drops any existing one; a save with one reuses the current
		// reader and moves it to this tile's world and position.
		if (tag.func_150297_b(CHIP_TAG, 10)) {
			if (chipReader == null) chipReader = new TileEntityTokenSlot(true).forScreen(this);
			chipReader.readEmbedded(tag.func_74775_l(CHIP_TAG));
			syncReader();
		} else chipReader = null;
		// Negative pages are raised to 0.
		chipPage = Math.max(0, tag.func_74762_e("ChipPage"));
		// Loading bumps the revision, drops the mesh and notifies the joined display, like
		// changed(), but neither marks the tile dirty nor resends it.
		settingsRevision++;
		wallChunk = null;
		JoinedDisplayPower.changed(this);
	}

	/** Instrument, chip and navigation choices pass as they are; stored artwork maps to its current choice. */
	private static int surface(NBTTagCompound tag, String key) {
		int value = tag.func_74762_e(key);
		// Special surfaces pass through unchanged.
		if (VehicleInstrument.includes(value) || value == CHIP_SURFACE || value == NAVIGATION_SURFACE || value == REDSTONE_SURFACE)
			return value;
		// Any other value is mapped only when stored and not negative. Example: a saved 12 whose
		// entry names canonical 4 becomes 4; a saved -3 or a missing key becomes -1.
		return tag.func_150297_b(key, 3) && value >= 0 ? ScreenHousingTextures.canonicalChoice(value) : -1;
	}

	@Override
	public NBTTagCompound func_189517_E_() {
		// The update tag is the full save, so clients receive every setting.
		return func_189515_b(new NBTTagCompound());
	}

	@Override
	public SPacketUpdateTileEntity func_189518_D_() {
		return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
	}

	@Override
	public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity packet) {
		// The client reads the packet like a load, then redraws the area around the block as a
		// porthole change does.
		func_145839_a(packet.func_148857_g());
		if (field_145850_b != null)
			field_145850_b.func_175704_b(field_174879_c.func_177982_a(-1, -1, -1), field_174879_c.func_177982_a(1, 1, 1));
	}

	@Override
	public boolean shouldRefresh(World world, BlockPos pos, IBlockState oldState, IBlockState newState) {
		// A new state of the same block keeps this tile and its settings; only a different block
		// replaces it.
		return oldState.func_177230_c() != newState.func_177230_c();
	}

	// ── Life cycle ──

	/** Runs once the tile sits in its world: joins the wireless channels. */
	protected void finishLoading() {
		// Only the server joins the channel registry, but row screens on both sides finish
		// loading.
		if (field_145850_b != null && !field_145850_b.field_72995_K) RedstoneChannels.register(this);
		for (int slot = 0; slot < 4; slot++) if (hasRedstoneScreen(slot)) redstoneScreen(slot).finishLoading();
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// The reader is resynced on every call, while the deferred finishLoading is scheduled only
		// once until an unload clears loaded.
		syncReader();
		if (loaded) return;
		loaded = true;
		DeferredTileLoad.schedule(this, this::finishLoading);
	}

	@Override
	public void func_145843_s() {
		// Invalidation and chunk unload do the same work: leave the channel registry, unload all
		// four row screens, notify the joined display and clear loaded so a later onLoad schedules
		// again.
		RedstoneChannels.unregister(this);
		for (int slot = 0; slot < 4; slot++) redstoneScreen(slot).onChunkUnload();
		JoinedDisplayPower.changed(this);
		loaded = false;
		super.func_145843_s();
	}

	@Override
	public void onChunkUnload() {
		// Same steps as invalidation, for when the chunk unloads instead.
		RedstoneChannels.unregister(this);
		for (int slot = 0; slot < 4; slot++) redstoneScreen(slot).onChunkUnload();
		JoinedDisplayPower.changed(this);
		loaded = false;
		super.onChunkUnload();
	}
}
