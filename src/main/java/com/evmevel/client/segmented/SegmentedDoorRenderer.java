/*
 * Draws segmented door columns in the fast tile renderer path, either by building each row's
 * geometry directly or by copying a cached template mesh. Texture stitch events register the panel
 * sprite, clear every cache and prepare then bake the gate meshes. cached() captures a template at
 * the origin into a Capture buffer that records a row per vertex, and stores it under a hash of
 * the appearance. It then copies the template into a per-column array, shifts the positions and
 * writes per-row light, redoing each step only when its inputs change. Light changes are tracked
 * by a LightChanges listener per root world and by a per-frame dynamic light counter.
 */
package com.evmevel.client.segmented;

import com.evmevel.EvmeVel;
import com.evmevel.client.SegmentedDoorPanels;
import com.evmevel.client.SegmentedGateContexts;
import com.evmevel.client.SegmentedGateMeshes;
import com.evmevel.client.SegmentedGateResources;
import com.evmevel.client.TurntableRenderState;
import com.evmevel.client.WaterloggedRenderer;
import com.evmevel.segmented.SegmentedDoorGeometry;
import com.evmevel.segmented.SegmentedDoorSettings;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.segmented.SegmentedDoorWindows;
import com.evmevel.segmented.SegmentedGateContext;
import com.evmevel.segmented.SegmentedHeaderMesh;
import com.evmevel.segmented.SegmentedPanelMesh;
import com.evmevel.segmented.SegmentedTreads;
import com.evmevel.vehicle.VehicleWorld;
import com.evmevel.world.WorldListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
@SideOnly(Side.CLIENT)
public final class SegmentedDoorRenderer extends TileEntitySpecialRenderer<SegmentedDoorTile> {
	/**
	 * Set in the Pre stitch of the main atlas and consumed in Post, so Pre must run before Post
	 * for a bake to happen.
	 */
	private static SegmentedGateResources.Prepared gatePending;
	/**
	 * Read by complex() without locking. It is null until the first bake, and while null gate rows
	 * are skipped.
	 */
	private static volatile SegmentedGateMeshes gateBake;

	/**
	 * Cached templates hold sprite UVs in their vertex data, so every cache is dropped before the
	 * atlas changes.
	 */
	@SubscribeEvent
	public static void stitch(TextureStitchEvent.Pre event) {
		clearTemplates();
		event.getMap().func_174942_a(new ResourceLocation("evmevel:blocks/segmented/segmented_panel"));
		if (event.getMap() == Minecraft.func_71410_x().func_147117_R()) {
			SegmentedGateContexts.clear();
			gatePending = SegmentedGateResources.prepare(Minecraft.func_71410_x().func_110442_L());
			gatePending.stitch(event.getMap());
		}
	}

	@SubscribeEvent
	public static void stitched(TextureStitchEvent.Post event) {
		// Bakes only what Pre prepared, then nulls it so a Post without a matching Pre does not
		// bake again.
		if (event.getMap() == Minecraft.func_71410_x().func_147117_R()
				&& gatePending != null) {
			gateBake = gatePending.bake(event.getMap());
			gatePending = null;
		}
	}

	public static SegmentedGateMeshes currentGateBake() {
		return gateBake;
	}

	private final SegmentedGateContext.Scratch gateScratch = new SegmentedGateContext.Scratch();
	/**
	 * Filled per row by SegmentedDoorGeometry.panel and then SegmentedTreads.describe; this class
	 * writes only indexes 2 and 12 itself.
	 */
	private final double[] section = new double[14];
	/**
	 * Not final because a format change replaces it along with the caches.
	 */
	private Capture capture = new Capture();
	private final BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();

	/**
	 * Byte budget for TEMPLATES, checked against the estimated sizes kept in retained.
	 */
	private static final int CACHE_BYTES = 2 * 1024 * 1024;
	/**
	 * Access order makes iteration start at the least recently used template, which eviction
	 * removes first.
	 */
	private static final Map<Long, Template> TEMPLATES = new LinkedHashMap<Long, Template>(32, .75F, true);
	private static VertexFormat templateFormat;
	private static int retained;
	private static int columnBytes;
	/**
	 * Counts every light lookup made by either render path; read through lightSamples().
	 */
	private static long lightSamples;
	/**
	 * Bumped by frame(); a column or prepared context whose stored value differs resamples its
	 * light.
	 */
	private static long dynamicRevision;
	private static boolean hadDynamicLights;
	private static boolean dynamicUnknown;
	/**
	 * dynamicUnknown has no initializer, so a true value set by dynamicCount() during static init
	 * is kept.
	 */
	private static final Method DYNAMIC_COUNT = dynamicCount();

	/**
	 * A missing class means no dynamic lights (null, flag clear). A class without a usable
	 * getCount sets dynamicUnknown, so frame() treats lights as active every frame.
	 */
	private static Method dynamicCount() {
		try {
			return Class.forName("net.optifine.DynamicLights").getMethod("getCount");
		} catch (ClassNotFoundException absent) {
			return null;
		} catch (ReflectiveOperationException incompatible) {
			dynamicUnknown = true;
			EvmeVel.logger.warn("Segmented lighting cache uses per-frame fallback for unsupported dynamic lights", incompatible);
			return null;
		}
	}

	@SubscribeEvent
	public static void frame(TickEvent.RenderTickEvent event) {
		// Acts only on the START phase, so the revision moves at most once per frame.
		if (event.phase != TickEvent.Phase.START) return;
		boolean active = dynamicUnknown;
		if (DYNAMIC_COUNT != null) {
			try {
				// Any reflective failure counts as active, so lighting errs toward resampling.
				active = ((Number) DYNAMIC_COUNT.invoke(null)).intValue() > 0;
			} catch (ReflectiveOperationException failure) {
				active = true;
			}
		}
		// Bumps while lights are active and once more on the first frame after they stop, so lit
		// columns are resampled without them. Example: counts 2, 0, 0 bump on frames one and two,
		// not three.
		if (active || hadDynamicLights) dynamicRevision++;
		hadDynamicLights = active;
	}

	public static long lightSamples() {
		return lightSamples;
	}

	public static int retainedBytes() {
		return retained + columnBytes + SegmentedDoorPanels.retainedBytes();
	}

	/**
	 * Weak keys let a collected tile drop its columns; each array holds one Column per render
	 * pass, 0 and 1.
	 */
	private static final Map<SegmentedDoorTile, Column[]> COLUMNS = new WeakHashMap<SegmentedDoorTile, Column[]>();
	/**
	 * Values are unused; the access-ordered key set is the eviction order for columns.
	 */
	private static final Map<Column, Boolean> COLUMN_LRU = new LinkedHashMap<Column, Boolean>(128, .75F, true);
	private static final Map<World, LightChanges> LIGHTS = new IdentityHashMap<World, LightChanges>();
	/**
	 * Any block or light notification bumps revision, so a single change anywhere in the world
	 * makes every column in it resample its light.
	 */
	private static final class LightChanges extends WorldListener {
		long revision;

		@Override
		public void func_174959_b(BlockPos pos) {
			revision++;
		}

		@Override
		public void func_184376_a(World world, BlockPos pos, IBlockState before, IBlockState after, int flags) {
			revision++;
		}
	}

	private static final class Column {
		/**
		 * key -1, revision -1 and dynamic -1 differ from any live value, so the first call marks
		 * both geometry and lighting as changed.
		 */
		long key = -1L; long rawKey; long revision = -1L; long origin; long dynamic = -1L; int phase; int vehicleRevision;
		WeakReference<Object> structure; int column, columns; SegmentedDoorSettings settings;
		final WeakReference<SegmentedDoorTile> tile; final int pass; Config config; WeakReference<SegmentedGateContexts.Appearance> appearance;
		/**
		 * x starts as NaN, and NaN compares unequal to every coordinate, which forces the first
		 * geometry pass; lights holds one sample per row.
		 */
		double x = Double.NaN, y, z; int[] data; final int[] lights = new int[32];
		Column(SegmentedDoorTile tile, int pass) { this.tile = new WeakReference<SegmentedDoorTile>(tile); this.pass = pass; }
		/**
		 * Size estimate of 4 bytes per int plus a fixed 560, plus the config snapshot, summed into
		 * columnBytes.
		 */
		int bytes() { return data.length * 4 + 560 + (config == null ? 0 : config.retainedBytes()); }
	}

	/**
	 * Walks up VehicleWorld parents so vehicle tiles share the root world's listener, which is
	 * registered the first time that world is seen.
	 */
	private static LightChanges lightChanges(World world) {
		while (world instanceof VehicleWorld) world = ((VehicleWorld) world).parent;
		LightChanges changes = LIGHTS.get(world);
		if (changes == null) {
			changes = new LightChanges();
			LIGHTS.put(world, changes);
			world.func_72954_a(changes);
		}
		return changes;
	}

	@SubscribeEvent
	public static void unload(WorldEvent.Unload event) {
		// Acts only when field_72995_K is set, and defers both the listener removal and the cache
		// clear into a task passed to func_152344_a.
		if (event.getWorld().field_72995_K) Minecraft.func_71410_x().func_152344_a(() -> {
			LightChanges observer = LIGHTS.remove(event.getWorld());
			if (observer != null) event.getWorld().func_72848_b(observer);
			clearTemplates();
		});
	}

	/**
	 * Full description of a non-uniform column: artwork, window layout and settings per row, plus
	 * layout, frame, pass and face. key is an FNV-style hash of all of it with the sign bit set.
	 */
	private static final class Config {
		final SegmentedDoorWindows.Layout[] windows;
		SegmentedDoorSettings settings; final SegmentedDoorSettings[] panels; final int[] artwork;
		int texture,height,column,columns,frame,steps,pass,face; long key;
		/**
		 * The 32-slot arrays serve the reusable probe; the copy constructor trims them to height.
		 */
		Config() {
			windows = new SegmentedDoorWindows.Layout[32];
			panels = new SegmentedDoorSettings[32];
			artwork = new int[32];
		}
		/**
		 * Snapshots the shared probe, so a stored template is not changed by later load() calls.
		 */
		Config(Config probe) {
			windows = Arrays.copyOf(probe.windows, probe.height);
			panels = Arrays.copyOf(probe.panels, probe.height);
			artwork = Arrays.copyOf(probe.artwork, probe.height);
			settings = probe.settings;
			texture = probe.texture;
			height = probe.height;
			column = probe.column;
			columns = probe.columns;
			frame = probe.frame;
			steps = probe.steps;
			pass = probe.pass;
			face = probe.face;
			key = probe.key;
		}

		Config load(SegmentedDoorTile t, int frame, int steps, int pass) {
			settings = t.settings;
			for (int row=0; row<t.height; row++) {
				SegmentedDoorTile member = t.panel(row);
				artwork[row] = member.effectiveTexture();
				windows[row] = SegmentedDoorWindows.layout(member);
				panels[row] = member.settings;
			}
			texture = t.texture;
			height = t.height;
			column = t.column;
			columns = t.columns;
			this.frame = frame;
			this.steps = steps;
			this.pass = pass;
			face = t.facing().func_176745_a();
			// Starts from the 64-bit FNV offset basis. Fields are mixed in the same order as the
			// appearance overload, so equal content from either source gives the same key.
			long h = 1469598103934665603L;
			h = mix(h, settings.hashCode());
			h = mix(h, texture); h = mix(h, height); h = mix(h, column); h = mix(h, columns);
			h = mix(h, frame); h = mix(h, steps); h = mix(h, pass); h = mix(h, face);
			for (int row=0; row<height; row++) h = mix(h, artwork[row]);
			for (int row=0; row<height; row++) h = mix(h, panels[row].hashCode());
			for (int row=0; row<height; row++) h = mix(h, windows[row].hashCode());
			// Feature keys always have the sign bit set, and non-feature keys always have it
			// clear, so the two key families cannot meet in TEMPLATES.
			key = h | Long.MIN_VALUE;
			return this;
		}

		/**
		 * Same fields as the tile overload but read from the appearance, including face; artwork
		 * is hashed inside the fill loop, which keeps the tile overload's order.
		 */
		Config load(SegmentedGateContexts.Appearance a, int frame, int steps, int pass) {
			settings = a.settings;
			texture = a.texture;
			height = a.height;
			column = a.column;
			columns = a.columns;
			face = a.face;
			this.frame = frame;
			this.steps = steps;
			this.pass = pass;
			long h = 1469598103934665603L;
			h = mix(h,settings.hashCode()); h=mix(h,texture); h=mix(h,height); h=mix(h,column);
			h=mix(h,columns); h=mix(h,frame); h=mix(h,steps); h=mix(h,pass); h=mix(h,face);
			for (int row=0; row<height; row++) {
				artwork[row]=a.artwork(row); panels[row]=a.panel(row); windows[row]=a.window(row);
				h=mix(h, artwork[row]);
			}
			for (int row=0; row<height; row++) h=mix(h,panels[row].hashCode());
			for (int row=0; row<height; row++) h=mix(h,windows[row].hashCode());
			key=h|Long.MIN_VALUE; return this;
		}
		private static long mix(long hash, int value) { return (hash ^ value) * 1099511628211L; }
		/**
		 * Rough estimate of 256 bytes plus 192 per row.
		 */
		int retainedBytes() { return 256 + height * 24 * 8; }
		/**
		 * Compares against the live tile field by field without rehashing, so an unchanged column
		 * reuses its config.
		 */
		boolean matches(SegmentedDoorTile t, int frame, int steps, int pass) {
			if (this.frame!=frame||this.steps!=steps||this.pass!=pass||texture!=t.texture||height!=t.height||column!=t.column
					||columns!=t.columns||face!=t.facing().func_176745_a()||!settings.equals(t.settings)) return false;
			for (int row=0;row<height;row++) { SegmentedDoorTile member=t.panel(row); if (artwork[row]!=member.effectiveTexture()
					||!panels[row].equals(member.settings)||!windows[row].equals(SegmentedDoorWindows.layout(member))) return false; }
			return true;
		}
		boolean matches(SegmentedGateContexts.Appearance a, int frame, int steps, int pass) {
			if (this.frame!=frame||this.steps!=steps||this.pass!=pass||texture!=a.texture||height!=a.height
					||column!=a.column||columns!=a.columns||face!=a.face||!settings.equals(a.settings)) return false;
			for (int row=0;row<height;row++) if (artwork[row]!=a.artwork(row)||!panels[row].equals(a.panel(row))
					||!windows[row].equals(a.window(row))) return false;
			return true;
		}
		@Override public int hashCode() { return (int)(key ^ (key >>> 32)); }
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof Config)) return false;
			Config c = (Config)o;
			// key is compared first as a fast reject, and the fields are still checked because
			// different configs can share a key.
			if (key != c.key || texture != c.texture || height != c.height || column != c.column
					|| columns != c.columns || frame != c.frame || steps != c.steps || pass != c.pass
					|| face != c.face || !settings.equals(c.settings)) return false;
			for (int row=0; row<height; row++) {
				if (artwork[row] != c.artwork[row] || !panels[row].equals(c.panels[row])
						|| !windows[row].equals(c.windows[row])) return false;
			}
			return true;
		}
	}

	/**
	 * Per-renderer probe reused for lookups to avoid allocation; it is copied before a template
	 * keeps it.
	 */
	private final Config lookupConfig = new Config();
	/**
	 * Buffer that records the current row for every finished vertex, indexed by vertex count, so
	 * light can later be written per row.
	 */
	private static final class Capture extends BufferBuilder {
		int row; byte[] rows = new byte[48 * 16];
		Capture() { super(12288); }
		@Override public void func_181675_d() {
			// Doubles the row array when the vertex index reaches its length; the row is stored as
			// a byte.
			if (func_178989_h() == rows.length) rows = Arrays.copyOf(rows, rows.length * 2);
			rows[func_178989_h()] = (byte)row; super.func_181675_d();
		}
	}

	/**
	 * Snapshot of captured vertex ints at the origin. stride is ints per vertex and lightOffset is
	 * the int index of vertex element 1, where per-row light is written.
	 */
	private static final class Template {
		final int[] data; final byte[] rows; final int stride; final int lightOffset; int bytes; Config config;
		long rawKey; int phase; int column, columns; SegmentedDoorSettings settings;
		Template(Capture b) {
			data = b.func_181672_a().func_179013_a(); rows = Arrays.copyOf(b.rows, b.func_178989_h());
			stride = b.func_178973_g().func_181719_f(); lightOffset = b.func_178973_g().func_177344_b(1) / 4;
			// Size estimate of data ints, one byte per row and a fixed 272, plus the config size
			// added by the caller.
			bytes = data.length * 4 + rows.length + 68 * 4;
		}
	}

	/**
	 * Also nulls templateFormat, so the next cached() call takes the current buffer format and
	 * starts over.
	 */
	private static void clearTemplates() {
		SegmentedDoorPanels.clear();
		TEMPLATES.clear();
		templateFormat = null; retained = 0; COLUMNS.clear(); COLUMN_LRU.clear(); columnBytes = 0;
	}

	private static final int COLUMN_BYTES = 16 * 1024 * 1024;

	private void cached(SegmentedDoorTile tile, double x, double y, double z, BufferBuilder buffer, double progress, int pass) { cached(tile,x,y,z,buffer,progress,pass,SegmentedGateContexts.prepareRender(tile)); }
	private void cached(SegmentedDoorTile tile, double x, double y, double z, BufferBuilder buffer, double progress, int pass, SegmentedGateContexts.Prepared prepared) {
		// Templates are raw ints laid out in templateFormat, so copying them into a buffer of
		// another format would misalign; everything is rebuilt.
		if (templateFormat == null || !templateFormat.equals(buffer.func_178973_g())) {
			clearTemplates(); capture = new Capture(); templateFormat = new VertexFormat(buffer.func_178973_g());
		}
		SegmentedGateContexts.Appearance appearance = prepared == null ? null : prepared.appearance();
		boolean nativePanel = appearance == null ? tile.canBake() : appearance.nativePanel;
		// Example: direction 0, height 4, ticksPerSection 5 gives 4*5*6 = 120 steps, so progress
		// 0.5 becomes frame 60.
		int steps = (tile.settings.direction < 2 ? tile.height : tile.columns) * tile.ticksPerSection * 6;
		// Quantizing progress to a frame makes equal frames produce identical geometry, so
		// templates can be shared.
		int frame = (int) Math.round(progress * steps); progress = (double) frame / steps;
		// Bit layout: texture+1 from bit 48, steps from 24, frame from 8, height-1 at bits 2-3 and
		// rotation in the low 2 bits. For example, a yaw of 90 gives (180-90)/90 = 1.
		long rawKey = ((long)(tile.effectiveTexture() + 1) << 48) | ((long) steps << 24) | ((long) frame << 8) | ((tile.height - 1) << 2) | (appearance == null ? ((int) (180.0F - tile.facing().func_185119_l()) / 90) & 3 : appearance.rotation);
		double aspect = nativePanel && pass == 0 ? SegmentedDoorPanels.aspect(tile.effectiveTexture()) : 1;
		// Only stretched native panels in pass 0 get a phase, taken from the high 32 bits of
		// tilePhase.
		int phase = aspect > 1 ? (int)(SegmentedPanelMesh.tilePhase(tile.column, 0, aspect) >>> 32) : 0;
		// Mixes the phase and the column layout in with the FNV prime and clears the sign bit.
		long key = ((rawKey * 1099511628211L ^ phase) * 1099511628211L ^ Objects.hash(tile.column, tile.columns, tile.settings)) & Long.MAX_VALUE;
		Column[] passes = COLUMNS.get(tile); if (passes == null) { passes = new Column[2]; COLUMNS.put(tile, passes); }
		Column column = passes[pass]; if (column == null) { column = new Column(tile, pass); passes[pass] = column; }
		// Pass 1, non-native panels and varying artwork all need a full Config key instead of the
		// raw hash.
		boolean features = !nativePanel || (appearance == null ? !tile.uniformArtwork() : !appearance.uniformArtwork) || pass != 0;
		Config config = null;
		if (features) {
			config = column.config;
			if (appearance == null) {
				if (config == null || !config.matches(tile, frame, steps, pass)) config = lookupConfig.load(tile, frame, steps, pass);
			} else {
				// The same appearance object needs only frame, steps and pass rechecked; a
				// different one is compared field by field.
				boolean same = column.appearance != null && column.appearance.get() == appearance;
				if (config == null || config.frame != frame || config.steps != steps || config.pass != pass || (!same && !config.matches(appearance, frame, steps, pass)))
					config = lookupConfig.load(appearance, frame, steps, pass);
				if (!same) column.appearance = new WeakReference<SegmentedGateContexts.Appearance>(appearance);
			}
			key = config.key;
		}
		// Marks the column as recently used for eviction.
		COLUMN_LRU.put(column, Boolean.TRUE);
		LightChanges changes = lightChanges(tile.func_145831_w());
		long origin=0; int vehicleRevision=0; Object structure=null;
		if (tile.func_145831_w() instanceof VehicleWorld) {
			VehicleWorld vehicle=(VehicleWorld)tile.func_145831_w();
			origin=vehicle.origin.func_177986_g(); vehicleRevision=vehicle.tileRevision; structure=vehicle.structure;
		}
		// Light is resampled on a world change, on dynamic light activity, or when the vehicle
		// moves, changes tiles or swaps structure.
		boolean lighting = column.dynamic != dynamicRevision || column.revision != changes.revision || column.origin != origin
				|| column.vehicleRevision != vehicleRevision || (column.structure == null ? null : column.structure.get()) != structure;
		// For raw keys the fields are compared as well, because the hash key alone can collide.
		boolean geometry = column.key != key || column.x != x || column.y != y || column.z != z || !Objects.equals(column.config, config)
				|| (!features && (column.rawKey != rawKey || column.phase != phase || column.column != tile.column
						|| column.columns != tile.columns || !tile.settings.equals(column.settings)));
		Template mesh = null;
		if (geometry) {
			int oldBytes = column.data == null ? 0 : column.bytes();
			mesh = TEMPLATES.get(key);
			// The same collision check is applied to the shared template before it is reused.
			if (mesh == null || !Objects.equals(mesh.config, config)
					|| (!features && (mesh.rawKey != rawKey || mesh.phase != phase || mesh.column != tile.column
							|| mesh.columns != tile.columns || !tile.settings.equals(mesh.settings)))) {
				if (mesh != null) { TEMPLATES.remove(key); retained -= mesh.bytes; }
				// Captures at the origin with capture set, so every light is 0 and positions are
				// relative; quads are drawn as mode 7.
				capture.func_181668_a(7, templateFormat); emit(tile, 0, 0, 0, capture, progress, true, pass); capture.func_178977_d();
				mesh = new Template(capture); mesh.config = config == lookupConfig ? new Config(lookupConfig) : config;
				mesh.bytes += mesh.config == null ? 0 : mesh.config.retainedBytes();
				mesh.rawKey=rawKey; mesh.phase=phase; mesh.column=tile.column; mesh.columns=tile.columns; mesh.settings=tile.settings;
				// Evicts the least recently used templates until the new one fits. A template over
				// the whole budget is never stored but is still used for this frame.
				while (!TEMPLATES.isEmpty() && retained + mesh.bytes > CACHE_BYTES) { Iterator<Template> it = TEMPLATES.values().iterator(); Template old = it.next(); it.remove(); retained -= old.bytes; }
				if (mesh.bytes <= CACHE_BYTES) { TEMPLATES.put(key, mesh); retained += mesh.bytes; }
			}
			// A new array lacks light values, so lighting is forced.
			if (column.data == null || column.data.length != mesh.data.length) { column.data = new int[mesh.data.length]; lighting = true; }
			System.arraycopy(mesh.data, 0, column.data, 0, mesh.data.length);
			for (int v=0; v<mesh.rows.length; v++) {
				int at = v * mesh.stride;
				// The first three ints of each vertex are float positions; adding the offset here
				// lets the buffer translation stay at zero.
				column.data[at] = Float.floatToRawIntBits((float)(Float.intBitsToFloat(column.data[at]) + x));
				column.data[at+1] = Float.floatToRawIntBits((float)(Float.intBitsToFloat(column.data[at+1]) + y));
				column.data[at+2] = Float.floatToRawIntBits((float)(Float.intBitsToFloat(column.data[at+2]) + z));
			}
			column.key = key; column.rawKey=rawKey; column.phase=phase; column.config = mesh.config; column.x = x; column.y = y; column.z = z;
			column.column = tile.column; column.columns = tile.columns; column.settings = tile.settings;
			// Adds only the size difference, since the old size was already counted.
			columnBytes += column.bytes() - oldBytes;
		}
		if (lighting) {
			for (int row=0; row<tile.height; row++) {
				lightSamples++;
				// Samples the block position row blocks below the root, because rows run downward
				// from the root.
				int light = tile.func_145831_w().func_175626_b(lightPos.func_181079_c(tile.func_174877_v().func_177958_n(), tile.func_174877_v().func_177956_o() - row, tile.func_174877_v().func_177952_p()), 0);
				column.lights[row] = light;
			}
			column.dynamic = dynamicRevision; column.revision = changes.revision;
			column.origin=origin; column.vehicleRevision=vehicleRevision; column.structure=structure==null?null:new WeakReference<Object>(structure);
		}
		if (geometry || lighting) {
			// A lighting-only update can find its template evicted. Resetting key to -1 makes the
			// recursive call see a geometry change and capture again.
			if (mesh == null) mesh = TEMPLATES.get(key); if (mesh == null) { column.key = -1; cached(tile,x,y,z,buffer,progress,pass,prepared); return; }
			// Uses the row recorded per vertex to pick that row's light sample.
			for (int v=0; v<mesh.rows.length; v++) column.data[v * mesh.stride + mesh.lightOffset] = column.lights[mesh.rows[v]];
		}
		// Translation is reset because the copied positions already include x, y and z.
		buffer.func_178969_c(0, 0, 0); if (column.data.length != 0) buffer.func_178981_a(column.data);
		// Evicts the oldest columns until under 16 MiB. It clears each evicted column's slot and
		// drops the tile entry once both passes are empty.
		while (columnBytes > COLUMN_BYTES) { Iterator<Column> it = COLUMN_LRU.keySet().iterator(); Column old = it.next(); it.remove(); Column[] slots = COLUMNS.get(old.tile.get()); if (slots != null) { slots[old.pass] = null; if (slots[0] == null && slots[1] == null) COLUMNS.remove(old.tile.get()); } columnBytes -= old.bytes(); }
	}

	@Override
	public boolean func_188185_a(SegmentedDoorTile tile) {
		return tile.isRoot();
	}

	@Override
	public void renderTileEntityFast(SegmentedDoorTile tile, double x, double y, double z, float partial,
			int destroy, float alpha, BufferBuilder b) {
		// Only a ready root tile draws, and it draws every row of its column.
		if (!tile.isRoot() || !tile.ready()) return;
		// A suppressed tile still draws its header, in pass 0 only.
		if (tile.clientSuppressed) { if (MinecraftForgeClient.getRenderPass() == 0) header(tile, x, y, z, b); return; }
		double progress = SegmentedDoorVisuals.pose(tile, partial);
		// Clamped so a negative render pass is drawn as pass 0.
		int pass = Math.max(0, MinecraftForgeClient.getRenderPass());
		SegmentedGateContexts.Prepared prepared = SegmentedGateContexts.prepareRender(tile);
		if (prepared != null && prepared.complex) complex(tile, prepared, x, y, z, b, progress, partial, pass);
		else cached(tile, x, y, z, b, progress, pass, prepared);
	}

	/**
	 * Uncached path for complex gate contexts. Light samples are cached on the prepared context,
	 * and geometry is rebuilt each call.
	 */
	private void complex(SegmentedDoorTile tile, SegmentedGateContexts.Prepared prepared, double x, double y, double z, BufferBuilder buffer, double progress, float partial, int pass) {
		// Pass 1 draws only when flag bit 2 is set.
		if (pass == 1 && (prepared.flags & 2) == 0) return;
		buffer.func_178969_c(0, 0, 0);
		LightChanges changes = lightChanges(tile.func_145831_w());
		long origin=0; int vehicleRevision=0; Object structure=null;
		if (tile.func_145831_w() instanceof VehicleWorld) { VehicleWorld vehicle=(VehicleWorld)tile.func_145831_w(); origin=vehicle.origin.func_177986_g(); vehicleRevision=vehicle.tileRevision; structure=vehicle.structure; }
		if (prepared.lightRevision != changes.revision || prepared.dynamic != dynamicRevision || prepared.origin != origin || prepared.vehicleRevision != vehicleRevision
				|| (prepared.structure == null ? null : prepared.structure.get()) != structure) {
			for (int row=0; row<prepared.height; row++) { lightSamples++; prepared.lights[row] = tile.func_145831_w().func_175626_b(lightPos.func_181079_c(tile.func_174877_v().func_177958_n(), tile.func_174877_v().func_177956_o() - row, tile.func_174877_v().func_177952_p()), 0); }
			prepared.lightRevision = changes.revision; prepared.dynamic = dynamicRevision; prepared.origin = origin; prepared.vehicleRevision = vehicleRevision;
			prepared.structure = structure == null ? null : new WeakReference<Object>(structure);
		}
		// The context is prepared only in pass 0, the only pass that emits gate rows reading
		// gateScratch.
		if (pass == 0) prepared.context.prepare(progress, prepared.leftPose(partial), prepared.rightPose(partial), prepared.rotation, gateScratch);
		for (int row=0; row<prepared.height; row++) {
			SegmentedDoorGeometry.panel(row, prepared.height, prepared.column, prepared.width, progress, prepared.settings.direction, prepared.settings.straight, section);
			section[2] += prepared.settings.depthOffset();
			SegmentedTreads.describe(section, row, prepared.height, prepared.column, prepared.width, progress, prepared.settings.direction, prepared.settings.straight ? 16 : prepared.settings.treadPixels, prepared.settings.depthOffset());
			int kind = prepared.kind(row);
			if (kind >= 0) {
				if (pass == 0) {
					SegmentedGateMeshes bake = gateBake;
					if (bake != null) {
						int mask = prepared.context.preparedMask(row, gateScratch);
						// Rows run downward, so row+1 is below; missing neighbours at either end
						// use mask 0.
						int below = row + 1 < prepared.height ? prepared.context.preparedMask(row + 1, gateScratch) : 0;
						int above = row > 0 ? prepared.context.preparedMask(row - 1, gateScratch) : 0;
						bake.emit(kind, mask, below, above, buffer, x, y, z, section, prepared.rotation, prepared.lights[row]);
					}
				}
			} else {
				prepared.emitPanel(row, pass, buffer, x, y, z, section, prepared.lights[row]);
			}
		}
		if (pass == 0) headerPrepared(prepared, x, y, z, buffer);
	}

	private void headerPrepared(SegmentedGateContexts.Prepared prepared, double x, double y, double z, BufferBuilder buffer) {
		int direction = prepared.settings.direction;
		// The header is skipped for direction 0 at position 0. For directions 2 and 3 it is drawn
		// only by the first or last column respectively.
		if ((direction == 0 && prepared.settings.position == 0)
				|| (direction == 2 && prepared.column != 0)
				|| (direction == 3 && prepared.column != prepared.width - 1)) return;
		// One adapter per thread is reused. The finally block clears it so it keeps no buffer or
		// sprite between calls.
		HeaderAdapter adapter = HEADER.get();
		adapter.edge = Minecraft.func_71410_x().func_147117_R().func_110572_b("evmevel:blocks/programmable_glass/metal_side");
		// Uses the top row's light sample.
		adapter.buffer = buffer; adapter.light = prepared.lights[0]; adapter.normals = buffer.func_178973_g().func_177350_b();
		try {
			SegmentedHeaderMesh.emit(direction, prepared.settings.position, prepared.height, prepared.column, prepared.width, prepared.rotation, x, y, z, adapter, adapter);
		} finally { adapter.buffer = null; adapter.edge = null; }
	}

	/**
	 * Draws without touching any cache, sampling light directly per row.
	 */
	public void renderUncached(SegmentedDoorTile tile, double x, double y, double z, float partial, BufferBuilder buffer) {
		if (!tile.isRoot() || !tile.ready()) return;
		SegmentedGateContexts.Prepared prepared = SegmentedGateContexts.prepare(tile);
		int pass = Math.max(0, MinecraftForgeClient.getRenderPass());
		if (prepared != null && prepared.complex) complex(tile, prepared, x, y, z, buffer, SegmentedDoorVisuals.pose(tile, partial), partial, pass);
		else emit(tile, x, y, z, buffer, SegmentedDoorVisuals.pose(tile, partial), false, pass);
	}

	private void emit(SegmentedDoorTile tile, double x, double y, double z, BufferBuilder b, double progress, boolean capture, int pass) {
		// Native panels in pass 0 use a non-straight layout with section[12] fixed at 16.
		if (tile.canBake() && pass == 0) {
			int rotation = ((int) (180.0F - tile.facing().func_185119_l()) / 90) & 3;
			b.func_178969_c(0, 0, 0);
			section[12] = 16;
			for (int row=0; row<tile.height; row++) {
				if (capture) ((Capture)b).row = row;
				SegmentedDoorGeometry.panel(row, tile.height, tile.column, tile.columns, progress, tile.settings.direction, false, section);
				int light = capture ? 0 : tile.func_145831_w().func_175626_b(lightPos.func_181079_c(tile.func_174877_v().func_177958_n(), tile.func_174877_v().func_177956_o() - row, tile.func_174877_v().func_177952_p()), 0);
				// The boolean passed tells emitNative whether the door is fully shut or fully
				// open.
				SegmentedDoorPanels.emitNative(tile,row,progress==0||progress==1,b,x,y,z,section,rotation,light);
			}
			// Resets the row so header vertices take the top row's light.
			if (capture) ((Capture)b).row=0;
			header(tile,x,y,z,b);
			return;
		}
		int rotation = ((int) (180.0F - tile.facing().func_185119_l()) / 90) & 3;
		for (int row=0; row<tile.height; row++) {
			if (capture) ((Capture)b).row = row;
			SegmentedDoorGeometry.panel(row, tile.height, tile.column, tile.columns, progress, tile.settings.direction, tile.settings.straight, section);
			section[2] += tile.settings.depthOffset();
			SegmentedTreads.describe(section, row, tile.height, tile.column, tile.columns, progress, tile.settings.direction, tile.settings.straight ? 16 : tile.settings.treadPixels, tile.settings.depthOffset());
			int light = capture ? 0 : tile.func_145831_w().func_175626_b(lightPos.func_181079_c(tile.func_174877_v().func_177958_n(), tile.func_174877_v().func_177956_o() - row, tile.func_174877_v().func_177952_p()), 0);
			SegmentedDoorPanels.emit(tile, row, pass, b, x, y, z, section, rotation, light);
		}
		if (pass == 0) { if (capture) ((Capture)b).row = 0; header(tile, x, y, z, b); }
	}

	/**
	 * Supplies header UVs from the metal_side sprite and writes each header vertex into the
	 * buffer.
	 */
	private static final class HeaderAdapter implements SegmentedPanelMesh.Texture, SegmentedPanelMesh.Sink {
		TextureAtlasSprite edge; BufferBuilder buffer; int light; boolean normals;
		@Override public float u(double pixel) { return edge.func_94214_a(pixel); }
		@Override public float v(double pixel) { return edge.func_94207_b(pixel); }
		@Override public void vertex(double x, double y, double z, float u, float v, float nx, float ny, float nz) {
			// Light is split into its high and low 16 bits as two lightmap coordinates; a normal
			// is written only when the format has one.
			buffer.func_181662_b(x, y, z).func_181669_b(255, 255, 255, 255).func_187315_a(u, v).func_187314_a(light >>> 16, light & 0xFFFF);
			if (normals) buffer.func_181663_c(nx, ny, nz);
			buffer.func_181675_d();
		}
	}
	private static final ThreadLocal<HeaderAdapter> HEADER = ThreadLocal.withInitial(HeaderAdapter::new);
	private void header(SegmentedDoorTile tile, double x, double y, double z, BufferBuilder b) {
		int direction=tile.settings.direction;
		if ((direction == 0 && tile.settings.position == 0)
				|| (direction == 2 && tile.column != 0)
				|| (direction == 3 && tile.column != tile.columns - 1)) return;
		HeaderAdapter adapter = HEADER.get();
		adapter.edge = Minecraft.func_71410_x().func_147117_R().func_110572_b("evmevel:blocks/programmable_glass/metal_side");
		// Header light is sampled at the root position.
		adapter.buffer = b; adapter.light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0); adapter.normals = b.func_178973_g().func_177350_b();
		try {
			SegmentedHeaderMesh.emit(direction, tile.settings.position, tile.height, tile.column, tile.columns, ((int) (180.0F - tile.facing().func_185119_l()) / 90) & 3, x, y, z, adapter, adapter);
		} finally { adapter.buffer = null; adapter.edge = null; }
	}

	@Override
	public void func_192841_a(SegmentedDoorTile tile, double x, double y, double z, float partial, int destroy, float alpha) {
		if (!tile.ready()) return;
		int pass = MinecraftForgeClient.getRenderPass();
		// Waterlogging is drawn for every ready tile in pass 1, including non-root tiles, before
		// the root check.
		if (pass == 1) WaterloggedRenderer.render(tile, x, y, z);
		if (!tile.isRoot()) return;
		try (TurntableRenderState state = new TurntableRenderState()) {
			func_147499_a(TextureMap.field_110575_b);
			GlStateManager.func_179140_f();
			GlStateManager.func_179129_p();
			// Pass 1 blends with SRC_ALPHA/ONE_MINUS_SRC_ALPHA and passes false to func_179132_a;
			// other passes turn blending off and pass true.
			if (MinecraftForgeClient.getRenderPass() == 1) { GlStateManager.func_179147_l(); GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO); GlStateManager.func_179132_a(false); }
			else { GlStateManager.func_179084_k(); GlStateManager.func_179132_a(true); }
			BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
			// Quads in DefaultVertexFormats.field_176600_a; func_78381_a then draws whatever
			// renderTileEntityFast added.
			b.func_181668_a(7, DefaultVertexFormats.field_176600_a);
			renderTileEntityFast(tile, x, y, z, partial, destroy, alpha, b);
			Tessellator.func_178181_a().func_78381_a();
		}
	}
}
