/*
 * Keeps the saved and drawn state of one programmable glass block: shade, material, texture
 * layout, tint, frame, size, joining, facing, corner mode, fluids, playback, vehicle display and
 * navigation channels. Setters ignore values equal to the current ones and report real changes
 * through changed(), which marks the tile dirty, notifies the world, and re-renders or relights as
 * flagged; configure() batches several setters into one such update. The same state goes into the
 * saved NBT and the update tag, and readSettings() reads it back both on load and from network
 * updates. It compares a render snapshot to decide whether the proxy must be told. Light changes
 * found while reading are deferred through queuePendingLight() and applied later by
 * refreshPendingLight().
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockProgrammableCornerGlass;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.persistence.ProgrammableGlassSettings;
import com.evmevel.render.GlassRenderPolicy;
import com.evmevel.render.TextureLayoutMode;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Tile entity holding the settings of a programmable glass block. */
public final class TileEntityProgrammableGlass extends TileEntity implements com.evmevel.surface.TextureJoinOwner {
	/** Never distance-cull the glass. */
	@Override
	public double func_145833_n() {
		// Double.MAX_VALUE is larger than any finite distance, so no viewer is ever out of range.
		return Double.MAX_VALUE;
	}

	@Override
	public AxisAlignedBB getRenderBoundingBox() {
		AxisAlignedBB out = super.getRenderBoundingBox();
		// When any fluid is contained, the base box is combined with a one-block box at the tile
		// position.
		if (fluids.any()) out = out.func_111270_a(new AxisAlignedBB(field_174879_c));
		// Without a proxy the box is returned as it is; otherwise the proxy's glassPaneBounds
		// result is used.
		return com.evmevel.EvmeVel.proxy == null ? out
				: com.evmevel.EvmeVel.proxy.glassPaneBounds(this, out);
	}

	public final FrameAppearance frameAppearance = new FrameAppearance();
	public final GlassPlayback glassPlayback = new GlassPlayback(this);
	/**
	 * The mesh and publication objects are volatile and are set back to null when the tile leaves
	 * its world, chunk or position, so a mesh built for one placement is not kept for another.
	 */
	public volatile Object frameChunkMesh;
	public volatile Object frameChunkPublication;
	public volatile Object paneTerrainMesh;
	public volatile Object paneTerrainPublication;

	public volatile int frameChunkLight;

	/**
	 * Nesting depth of configure() calls; while it is above zero, changed() only records flags.
	 */
	private int configurationDepth;
	/**
	 * Collected from changed() calls during configure(): whether anything changed at all.
	 */
	private boolean configurationChanged;
	/**
	 * Whether any batched change asked for a range re-render or a light update.
	 */
	private boolean configurationRange, configurationLight;
	/**
	 * pendingLight marks a light update still owed; lightQueued stops the same refresh being
	 * queued twice; receivedSettings stays false until the first update after a load, world change
	 * or move, so that first update counts as changed.
	 */
	private boolean pendingLight, lightQueued, receivedSettings;

	private void frameChanged() {
		// With no proxy, nothing happens.
		if (com.evmevel.EvmeVel.proxy != null)
			com.evmevel.EvmeVel.proxy.glassFrameAppearanceChanged(this);
	}

	/**
	 * Unframed glass gives no frame light, so toggling framed can change the light even when the
	 * frame appearance is unchanged.
	 */
	private int frameLight() { return framed ? frameAppearance.light() : 0; }

	private void loadedLightChanged() {
		pendingLight = true;
		queuePendingLight();
	}

	private void queuePendingLight() {
		// Without a world nothing is queued and pendingLight stays set, so onLoad() can queue it
		// later; vehicle worlds refresh at once instead of deferring.
		if (field_145850_b == null) return;
		if (field_145850_b instanceof com.evmevel.vehicle.VehicleWorld) { refreshPendingLight(); return; }
		// A second call before refreshPendingLight() runs is ignored.
		if (lightQueued) return;
		lightQueued = true;
		// The proxy is asked to schedule the refresh when one exists; otherwise DeferredTileLoad
		// runs refreshPendingLight later.
		if (com.evmevel.EvmeVel.proxy != null)
			com.evmevel.EvmeVel.proxy.glassLightRefreshNeeded(this);
		else
			DeferredTileLoad.schedule(this, this::refreshPendingLight);
	}

	public void refreshPendingLight() {
		// The queue flag is cleared first so a later change can queue again; the light update runs
		// only if one is still pending and a world is attached.
		lightQueued = false;
		if (pendingLight && field_145850_b != null) {
			pendingLight = false;
			field_145850_b.func_175664_x(field_174879_c);
		}
	}

	@Override
	public void func_145834_a(net.minecraft.world.World world) {
		// Moving to a different world drops the queued light and the received-settings mark and
		// discards the pane terrain mesh; the proxy is told only if a pane publication existed.
		if (field_145850_b != world) {
			lightQueued = false;
			receivedSettings = false;
			if (paneTerrainPublication != null) frameChanged();
			paneTerrainMesh = null;
		}
		super.func_145834_a(world);
	}

	@Override
	public void func_174878_a(BlockPos pos) {
		// A move to a new position resets the same state as a world change.
		if (!field_174879_c.equals(pos)) {
			lightQueued = false;
			receivedSettings = false;
			if (paneTerrainPublication != null) frameChanged();
			paneTerrainMesh = null;
		}
		super.func_174878_a(pos);
	}

	/** Marks the tile dirty and notifies the world; batched while configure() runs. */
	private void changed(boolean rangeChanged, boolean lightChanged) {
		// Inside configure() the flags are OR-ed together and the world is not touched; the
		// outermost configure() replays them in a single call.
		if (configurationDepth > 0) {
			configurationChanged = true;
			configurationRange |= rangeChanged;
			configurationLight |= lightChanged;
			return;
		}
		// Outside a batch, the tile is marked dirty and the world is notified, with the current
		// state passed as both the old and the new state.
		func_70296_d();
		if (field_145850_b != null) {
			IBlockState state = field_145850_b.func_180495_p(field_174879_c);
			field_145850_b.func_184138_a(field_174879_c, state, state, 3);
			// A range change re-renders the cube reaching one block out in every direction, 27
			// positions in all.
			if (rangeChanged)
				field_145850_b.func_175704_b(field_174879_c.func_177982_a(-1, -1, -1),
						field_174879_c.func_177982_a(1, 1, 1));
			// A light change is applied at once, and clearing both flags cancels any deferred
			// refresh.
			if (lightChanged) {
				lightQueued = false;
				pendingLight = false;
				field_145850_b.func_175664_x(field_174879_c);
			}
		}
	}

	/**
	 * Playback changes need saving and a world notification, but no range re-render or relight.
	 */
	void playbackChanged() { changed(false, false); }

	public void configure(int size, int shade, int material, int layoutMode, boolean join,
			int tint, boolean framed, int shadePlaybackMode, int shadePlaybackSpeed) {
		// Every argument is checked before anything is applied, so an invalid call leaves the tile
		// untouched; a negative shadePlaybackMode skips playback validation and leaves playback as
		// it is.
		if (size < 0 || size > 2 || !GlassTextures.valid(shade) || !GlassMaterials.valid(material)
				|| !TextureLayoutMode.valid(layoutMode) || !GlassTextures.validTint(tint)
				|| shadePlaybackMode >= 0 && (!GlassPlayback.valid(shadePlaybackMode)
				|| !GlassPlayback.valid(shadePlaybackSpeed)))
			throw new IllegalArgumentException("Invalid glass configuration");
		// Each setter below reports through changed(), which only records flags while the depth is
		// positive.
		++configurationDepth;
		try {
			setSize(size);
			if (shadePlaybackMode >= 0) glassPlayback.set(shadePlaybackMode, shadePlaybackSpeed);
			setShade(shade);
			setMaterial(material);
			setTextureLayout(layoutMode);
			setJoin(join);
			setAppearance(tint, framed);
		} finally {
			// The finally block replays the flags once when the outermost call ends, even if a
			// setter throws; for example, a call that changes only shade and join gives one
			// changed(true, false), since setJoin asks for a range re-render and setShade asks for
			// neither.
			if (--configurationDepth == 0 && configurationChanged) {
				boolean range = configurationRange, light = configurationLight;
				configurationChanged = false;
				configurationRange = false;
				configurationLight = false;
				changed(range, light);
			}
		}
	}

	@Override
	public void func_70296_d() {
		// Because changed() calls this method, every setter change, batched or single, also
		// reaches GlassMaterials and the proxy.
		super.func_70296_d();
		GlassMaterials.changed();
		frameChanged();
	}

	@Override
	public void func_145843_s() {
		// Invalidation drops the queued state and all cached meshes, then tells the proxy.
		super.func_145843_s();
		lightQueued = false;
		receivedSettings = false;
		frameChunkMesh = null;
		frameChunkPublication = null;
		paneTerrainMesh = null;
		frameChanged();
	}

	@Override
	public void onChunkUnload() {
		// A chunk unload does the same reset as invalidation.
		super.onChunkUnload();
		lightQueued = false;
		receivedSettings = false;
		frameChunkMesh = null;
		frameChunkPublication = null;
		paneTerrainMesh = null;
		frameChanged();
	}

	public final ContainedFluids fluids = new ContainedFluids(this);
	public static final String CORNER_MODE_TAG = "CornerDiagonalMode";

	/**
	 * material starts at -1 until it is set or read.
	 */
	private int shade, material = -1;
	private boolean stretch;
	/**
	 * -1 means no explicit layout; getTextureLayout() then derives one from stretch.
	 */
	private int textureLayout = -1;

	public int getTextureLayout() {
		// For example, with a layout of -1, stretch true gives 0 and stretch false gives 1; any
		// stored layout takes precedence.
		return textureLayout < 0 ? (stretch ? 0 : 1) : textureLayout;
	}

	public void setTextureLayout(int m) {
		if (!TextureLayoutMode.valid(m)) throw new IllegalArgumentException("Invalid glass texture layout");
		// The check is against the effective layout, so setting 1 on an unset, non-stretched tile
		// changes nothing.
		if (getTextureLayout() == m) return;
		// Only layout 1 counts as non-stretched, so isStretch() stays in agreement with the
		// layout.
		stretch = m != 1;
		textureLayout = m;
		changed(true, false);
	}

	/**
	 * Ranges 0..2 and defaults to 1; the default is not written to NBT.
	 */
	private int cornerMode = 1;

	public int getCornerMode() { return cornerMode; }
	public void setCornerMode(int mode) {
		if (mode < 0 || mode > 2) throw new IllegalArgumentException("Invalid corner size");
		if (cornerMode == mode) return;
		cornerMode = mode;
		changed(true, false);
	}

	public boolean isStretch() { return stretch; }

	public void setStretch(boolean s) {
		if (stretch == s) return;
		// Setting stretch directly clears any explicit layout, so the layout is derived from
		// stretch again.
		textureLayout = -1;
		stretch = s;
		changed(true, false);
	}

	/**
	 * Clamped display mode, saved only while GlassVehicleDisplay reports it as shown.
	 */
	private int vehicleDisplay;
	private com.evmevel.redstone.ChannelList navigationChannels =
			com.evmevel.redstone.ChannelList.EMPTY;

	public static final String NAVIGATION_CHANNELS = "NavigationChannels";

	public com.evmevel.redstone.ChannelList getNavigationChannels() { return navigationChannels; }

	public void setNavigationChannels(com.evmevel.redstone.ChannelList next) {
		// Equal lists are ignored; a new list is saved and notified without a re-render or
		// relight.
		if (navigationChannels.equals(next)) return;
		navigationChannels = next;
		changed(false, false);
	}

	public void writeNavigationSettings(net.minecraft.nbt.NBTTagCompound tag) {
		if (showsVehicleDisplay())
			tag.func_74768_a("GlassVehicleDisplay", vehicleDisplay);
		writeNavigationChannels(tag);
	}

	private void writeNavigationChannels(net.minecraft.nbt.NBTTagCompound tag) {
		// An empty list removes the key instead of storing an empty array, and reading a missing
		// key gives ChannelList.EMPTY.
		if (!navigationChannels.isEmpty()) tag.func_74783_a(NAVIGATION_CHANNELS, navigationChannels.toArray());
		else tag.func_82580_o(NAVIGATION_CHANNELS);
	}

	public int getVehicleDisplay() { return vehicleDisplay; }

	public boolean showsVehicleDisplay() { return com.evmevel.screen.GlassVehicleDisplay.shown(vehicleDisplay); }

	public void setVehicleDisplay(int mode) {
		// Clamping comes first, so a request that clamps to the current mode does nothing; on a
		// client world the proxy is also told.
		mode = com.evmevel.screen.GlassVehicleDisplay.clamp(mode);
		if (vehicleDisplay == mode) return; vehicleDisplay = mode; changed(false, false);
		if (field_145850_b != null && field_145850_b.field_72995_K) frameChanged();
	}

	public int getMaterial() { return material; }
	public void setMaterial(int m) {
		// Invalid materials are ignored here, while configure() rejects them with an exception.
		if (!GlassMaterials.valid(m) || material == m) return;
		material = m;
		changed(true, false);
	}

	private int tint = 1;
	private boolean framed = true;

	private int size = 1;
	/**
	 * Whether the last read tag held either texture-join key; it is handed to
	 * TextureJoinSettings.write when saving.
	 */
	private boolean textureJoinPresent;
	private volatile com.evmevel.surface.TextureJoinSettings textureJoin =
			com.evmevel.surface.TextureJoinSettings.DEFAULT;

	@Override
	public com.evmevel.surface.TextureJoinSettings textureJoin() {
		// With joining off, the stored settings are kept but reported as disabled, so turning join
		// back on restores them.
		return join ? textureJoin : textureJoin.disabled();
	}

	@Override
	public void setTextureJoin(com.evmevel.surface.TextureJoinSettings settings) {
		// The comparison is with the effective value, so sending a disabled copy while join is off
		// changes nothing; a zero direction turns joining off.
		if (settings.equals(textureJoin())) return;
		textureJoin = settings;
		join = settings.direction != 0;
		changed(true, false);
	}

	private boolean join = true;
	/** Horizontal index of the pane facing, or a negative value when unset. */
	private int panelFacing = -1;
	/**
	 * Set from the read settings; onLoad() then takes size from the block state and clears it.
	 */
	private boolean legacySize;
	/**
	 * True once NBT has been read; a tile that was never read takes its size from the block state
	 * in onLoad().
	 */
	private boolean restored;

	/** The stored facing when it lies on the fallback's axis, otherwise the fallback. */
	public EnumFacing getPanelFacing(EnumFacing fallback) {
		// For example, stored east with fallback north gives north because the axes differ, while
		// stored south with fallback north gives south.
		EnumFacing stored = panelFacing < 0 ? fallback : EnumFacing.func_176731_b(panelFacing);
		return stored.func_176740_k() == fallback.func_176740_k() ? stored : fallback;
	}

	public void setPanelFacing(EnumFacing facing) {
		// Vertical facings are ignored because only horizontal indices are stored.
		if (!facing.func_176740_k().func_176722_c() || panelFacing == facing.func_176736_b()) return;
		panelFacing = facing.func_176736_b();
		changed(true, false);
	}

	public int getTint() { return tint; }
	public boolean isFramed() { return framed; }

	/** Sets tint and frame state under one save/render/light update. */
	public void setAppearance(int tint, boolean framed) {
		// Invalid tints are ignored; the light before and after is compared so that a relight is
		// asked for only when framing changes it.
		if (!GlassTextures.validTint(tint) || this.tint == tint && this.framed == framed) return;
		int previousLight = frameLight();
		this.tint = tint;
		this.framed = framed;
		changed(true, previousLight != frameLight());
	}

	public int getShade() { return shade; }
	public int getSize() { return size; }
	public boolean isJoin() { return join; }

	/** Toggles joining; re-renders the surrounding block range. */
	public void setJoin(boolean join) {
		if (this.join == join) return;
		this.join = join;
		changed(true, false);
	}

	/** Accepts sizes 0..2; sizes above 1 are stored as 1. */
	public void setSize(int s) {
		// For example, 2 stores 1 and 0 stores 0, while -1 or 3 are ignored; size changes need no
		// range re-render.
		if (s < 0 || s > 2) return;
		s = Math.min(s, 1);
		if (s == size) return;
		size = s;
		changed(false, false);
	}

	public void setShade(int s) {
		if (!GlassTextures.valid(s) || s == shade) return;
		shade = s;
		changed(false, false);
	}

	public ProgrammableGlassSettings settings() {
		// This uses the raw textureLayout, which may be -1, rather than the derived value.
		return new ProgrammableGlassSettings(shade, material, textureLayout, stretch, tint, framed,
				size, join, panelFacing, legacySize);
	}

	@Override
	public NBTTagCompound func_189515_b(NBTTagCompound tag) {
		// The corner mode is written only when it differs from the default 1, so a missing tag
		// reads back as 1.
		super.func_189515_b(tag);
		frameAppearance.write(tag);
		glassPlayback.write(tag);
		fluids.write(tag);
		// Persist the display only while it is shown.
		if (showsVehicleDisplay()) tag.func_74768_a("GlassVehicleDisplay", vehicleDisplay);
		else tag.func_82580_o("GlassVehicleDisplay");
		writeNavigationChannels(tag);
		settings().write(new com.evmevel.persistence.NbtPrimitiveData(tag));
		textureJoin.write(new com.evmevel.persistence.NbtPrimitiveData(tag), textureJoinPresent);
		if (cornerMode != 1) tag.func_74768_a(CORNER_MODE_TAG, cornerMode);
		return tag;
	}

	/** Snapshot of the settings that affect rendering, compared when settings are reloaded. */
	private int[] renderSettings() {
		// This must list every field that changes how the glass is drawn, or readSettings() will
		// miss such a change and skip the proxy notification; both the effective layout and the
		// raw stretch flag are included.
		return new int[] {
				shade, material, getTextureLayout(), stretch ? 1 : 0, tint, framed ? 1 : 0, size,
				join ? 1 : 0, textureJoin.direction, textureJoin.parity, panelFacing,
				legacySize ? 1 : 0,
				frameAppearance.front, frameAppearance.interior,
				frameAppearance.exterior, frameAppearance.artworkVersion, frameAppearance.tile ? 1 : 0,
				frameAppearance.displayFit ? 1 : 0, frameAppearance.split ? 1 : 0,
				frameAppearance.bare ? 1 : 0, frameAppearance.splitTop,
				frameAppearance.splitBottom, glassPlayback.mode(), glassPlayback.speed(), cornerMode };
	}

	/** Fluid state for change detection, or null when no fluid is contained. */
	private NBTTagCompound fluidSettings() {
		// Writing fluids into a fresh tag lets two states be compared with Objects.equals, and
		// returning null makes two empty states equal.
		if (!fluids.any()) return null;
		NBTTagCompound tag = new NBTTagCompound();
		fluids.write(tag);
		return tag;
	}

	@Override
	public void func_145839_a(NBTTagCompound tag) {
		// A disk load is always treated as a first read: lighting is deferred and the change
		// comparison is skipped.
		receivedSettings = false;
		readSettings(tag, true, true);
	}

	private boolean readSettings(NBTTagCompound tag, boolean deferLighting, boolean refreshFirstSettings) {
		// On a first read no snapshot is taken, and the read counts as changed whatever it
		// contains.
		int[] oldSettings = refreshFirstSettings ? null : renderSettings();
		NBTTagCompound oldFluids = refreshFirstSettings ? null : fluidSettings();
		BlockPos oldPos = field_174879_c;
		// Light is captured before reading so a framing change can be detected afterwards.
		int oldLight = frameLight();
		super.func_145839_a(tag);
		textureJoinPresent = tag.func_74764_b("TextureJoinDirection") || tag.func_74764_b("TextureJoinParity");
		textureJoin = com.evmevel.surface.TextureJoinSettings.read(new com.evmevel.persistence.NbtPrimitiveData(tag));
		frameAppearance.read(tag);
		glassPlayback.read(tag);
		fluids.read(tag);
		// Stops onLoad() from taking size from the block state unless legacySize is set.
		restored = true;
		int oldVehicleDisplay = vehicleDisplay;
		// A missing key reads as 0 and is then clamped.
		vehicleDisplay = com.evmevel.screen.GlassVehicleDisplay.clamp(tag.func_74762_e("GlassVehicleDisplay"));
		navigationChannels = com.evmevel.redstone.ChannelData.read(tag,
				NAVIGATION_CHANNELS, com.evmevel.redstone.ChannelList.EMPTY);
		// On a client, a changed display tells the proxy directly, except on a first read, where
		// the general change check below tells it.
		if (oldVehicleDisplay != vehicleDisplay && field_145850_b != null
				&& field_145850_b.field_72995_K && !refreshFirstSettings) frameChanged();
		ProgrammableGlassSettings settings = ProgrammableGlassSettings.read(
				new com.evmevel.persistence.NbtPrimitiveData(tag), GlassMaterials::clamp);
		material = settings.material;
		stretch = settings.stretch;
		textureLayout = settings.layout;
		tint = settings.tint;
		framed = settings.framed;
		shade = settings.shade;
		legacySize = settings.legacySize;
		size = settings.size;
		join = settings.join;
		panelFacing = settings.panelFacing;
		// A missing corner tag gives 1, and stored values outside 0..2 also fall back to 1.
		int legacyCornerMode = tag.func_150297_b(CORNER_MODE_TAG, 99)
				? tag.func_74762_e(CORNER_MODE_TAG) : 1;
		cornerMode = legacyCornerMode >= 0 && legacyCornerMode <= 2 ? legacyCornerMode : 1;
		// Changed means a first read, a moved position, any differing render setting or differing
		// fluids; for example, an update that only alters navigation channels or the vehicle
		// display counts as unchanged.
		boolean changed = refreshFirstSettings || !oldPos.equals(field_174879_c)
				|| !java.util.Arrays.equals(oldSettings, renderSettings())
				|| !java.util.Objects.equals(oldFluids, fluidSettings());
		if (changed && field_145850_b != null)
			frameChanged();
		// Disk loads and update tags queue the light refresh, while data packets only mark it
		// pending because onDataPacket applies it right afterwards.
		if (oldLight != frameLight()) {
			if (deferLighting) loadedLightChanged();
			else pendingLight = true;
		}
		return changed;
	}

	private boolean readUpdateSettings(NBTTagCompound tag, boolean deferLighting) {
		// The first update after a load, world change or move counts as a full refresh.
		boolean changed = readSettings(tag, deferLighting, !receivedSettings);
		receivedSettings = true;
		return changed;
	}

	@Override
	public void onLoad() {
		super.onLoad();
		receivedSettings = false;
		frameChanged();
		// Client-side loads are reported to the proxy.
		if (field_145850_b != null && field_145850_b.field_72995_K && com.evmevel.EvmeVel.proxy != null)
			com.evmevel.EvmeVel.proxy.glassTileLoaded(this);
		// A light change found while reading with no world attached stayed pending; clearing
		// lightQueued lets it be queued now.
		if (pendingLight) { lightQueued = false; queuePendingLight(); }
		// Tiles without restored settings, or with a legacy size, take their size from the block state.
		if ((!restored || legacySize) && field_145850_b != null) {
			// For example, a block state SIZE of 2 gives size 1.
			size = Math.min(1, field_145850_b.func_180495_p(field_174879_c)
					.func_177229_b(com.evmevel.blocks.BlockProgrammableGlass.SIZE));
			legacySize = false;
		}
	}

	@Override
	public NBTTagCompound func_189517_E_() {
		// The update tag carries the full saved state.
		return func_189515_b(new NBTTagCompound());
	}

	@Override
	public SPacketUpdateTileEntity func_189518_D_() {
		// The packet carries the full update tag, which is the same as the saved state.
		return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
	}

	@Override
	public void onDataPacket(net.minecraft.network.NetworkManager net, SPacketUpdateTileEntity packet) {
		// Lighting is not deferred here because refreshPendingLight() runs at the end of this
		// method.
		boolean changed = readUpdateSettings(packet.func_148857_g(), false);
		if (changed && field_145850_b != null) {
			field_145850_b.func_175704_b(field_174879_c.func_177982_a(-1, -1, -1),
					field_174879_c.func_177982_a(1, 1, 1));
		}
		// This runs even when nothing changed, and relights only if a light change is pending.
		refreshPendingLight();
	}

	@Override
	public void handleUpdateTag(NBTTagCompound tag) {
		// Update tags defer lighting through the queue instead.
		boolean changed = readUpdateSettings(tag, true);
		if (changed && field_145850_b != null) {
			field_145850_b.func_175704_b(field_174879_c.func_177982_a(-1, -1, -1),
					field_174879_c.func_177982_a(1, 1, 1));
		}
	}

	/** Re-create the tile only when the block itself changes. */
	public boolean shouldRefresh(World world, BlockPos pos, IBlockState oldState, IBlockState newState) {
		// State changes within the same block keep the tile and its settings.
		return oldState.func_177230_c() != newState.func_177230_c();
	}

	/** Pass 0 is opaque, pass 1 translucent. */
	@Override
	public boolean shouldRenderInPass(int pass) {
		// Corner glass always draws in pass 0 and uses pass 1 only for fluids or a non-opaque
		// material and tint.
		if (field_145850_b != null && field_145850_b.func_180495_p(field_174879_c).func_177230_c()
				instanceof BlockProgrammableCornerGlass)
			return pass == 0 || pass == 1 && (fluids.any() || !GlassMaterials.opaque(material, tint));
		// A shown vehicle display renders in the pass matching its tint's opacity.
		if (showsVehicleDisplay()
				&& pass == (GlassRenderPolicy.opaque(tint) ? 0 : 1)) return true;

		// A non-negative proxy route decides on its own: zero skips the pass and any other value
		// renders it.
		int paneRoute = com.evmevel.EvmeVel.proxy == null ? -1
				: com.evmevel.EvmeVel.proxy.glassPanePass(this, pass);
		if (paneRoute >= 0) return paneRoute != 0;
		// Without a route, pass 0 always renders and any pass other than 0 or 1 never does.
		if (pass == 0) return true;
		if (pass != 1) return false;
		// Fluids and non-opaque materials need the translucent pass.
		if (fluids.any() || !GlassMaterials.opaque(material, tint)) return true;
		// Opaque glass uses it only for a flat join bar.
		return field_145850_b != null && PanelJoins.flatBar(field_145850_b.func_180495_p(field_174879_c),
				field_145850_b, field_174879_c) != null;
	}

	/**
	 * Only non-corner glass without a shown vehicle display, and which the proxy reports as
	 * collection-only, uses the fast renderer.
	 */
	@Override
	public boolean hasFastRenderer() {
		return field_145850_b != null && !showsVehicleDisplay() && !(field_145850_b.func_180495_p(field_174879_c).func_177230_c()
				instanceof BlockProgrammableCornerGlass)
				&& com.evmevel.EvmeVel.proxy != null
				&& com.evmevel.EvmeVel.proxy.glassCollectionOnly(this);
	}
}
