/*
 * Keeps programmable-glass frame meshes in GPU vertex buffers on the client, one set per 16-block
 * section, so that one tile per group draws the geometry of many. Changes arrive from tiles, from
 * a world listener and from direct invalidation; they are queued under the QUEUED lock and drained
 * by flush, which regroups tiles by Key, captures and joins their vertex records, and uploads a
 * limited number of sections per call. The tile renderer then asks handles, anchor, bounds and
 * draw. Those answers come from OWNERS, which only the most recent flush keeps in step. All
 * tracked state is static and belongs to the single world that flush last saw.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.client.MinecraftForgeClient;

public final class GlassFrameRetained {
    /**
     * LIMIT caps the total bytes retained across all groups, MAX_GROUP caps one group's bytes,
     * MAX_SECTIONS_PER_FLUSH limits rebuilds per flush, and MAX_QUEUED bounds each pending queue;
     * once a queue is full, a full rescan is requested instead.
     */
    private static final int LIMIT = 32 * 1024 * 1024, MAX_GROUP = 2 * 1024 * 1024, MAX_SECTIONS_PER_FLUSH = 8, MAX_QUEUED = 32768;
    private static final Map<Long, Section> SECTIONS = new LinkedHashMap<>();
    /**
     * Maps each tile to the group whose buffer holds its geometry; identity keys keep distinct
     * tile objects apart even if equals is overridden.
     */
    private static final Map<TileEntityProgrammableGlass, Group> OWNERS = new IdentityHashMap<>();
    /**
     * QUEUED is also the lock for INVALIDATED and rescan, because producers such as the world
     * listener write them outside flush.
     */
    private static final Set<TileEntityProgrammableGlass> QUEUED = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * INVALIDATED takes section keys from producers; DIRTY lists sections that flush still has to
     * rebuild, in insertion order.
     */
    private static final Set<Long> INVALIDATED = new LinkedHashSet<>(); private static final Set<Long> DIRTY = new LinkedHashSet<>();
    /**
     * COMPONENT captures one tile at a time and JOINED replays a whole group for upload; both are
     * reused, so the capture and upload methods are not re-entrant.
     */
    private static final BufferBuilder COMPONENT = new BufferBuilder(16384), JOINED = new BufferBuilder(65536);
    private static final GlassShaderMaterial SHADER_MATERIAL = GlassShaderMaterial.detect();
    /**
     * Null when the optional shaders class or its method cannot be found; flush then refuses
     * shader-sized formats.
     */
    private static final Method SHADER_TILE = shaderTile();
    private static World world; private static WorldRenderListener listener; private static VertexFormat format;
    /**
     * rescan starts true so the first flush after startup queues every glass tile.
     */
    private static boolean rescan = true, drawFailed, warned; private static int retainedBytes;
    static long builds, uploads, mainDraws, shadowDraws, legacyMainDraws, legacyShadowDraws, generation;
    private static String unavailable = "world-unloaded";
    /**
     * A section tracks its candidate tiles and the groups built from them; current is false from
     * the moment it goes stale until rebuild finishes.
     */
    static final class Section { final long key; final BlockPos origin; final Set<TileEntityProgrammableGlass> tiles = Collections.newSetFromMap(new IdentityHashMap<>()); final List<Group> groups = new ArrayList<>(); boolean current;
        Section(long key) { this.key = key; origin = BlockPos.func_177969_a(key); }
        /**
         * Removes ownership only where the tile still maps to this group, frees each buffer and
         * its byte accounting, and asks terrain to recheck admission at this origin.
         */
        void retire() { current = false; for (Group group : groups) { for (TileEntityProgrammableGlass tile : group.members) OWNERS.remove(tile, group); group.delete(); } groups.clear(); GlassPaneTerrain.refreshAdmissions(origin); }
    }
    /**
     * Tiles may share one buffer only if they match in block state, shader material, panel axis
     * and the exact plane coordinate.
     */
    static final class Key { final IBlockState state; final int shader, axis; final long plane;
        /**
         * With rotated false, z = 10 and a depth offset of 4, plane holds the bits of 10 + .5 +
         * .25 = 10.75. The plane is stored as raw double bits so equality is exact.
         */
        Key(IBlockState state, int shader, BlockPos pos) { this.state = state; this.shader = shader; boolean rotated = state.func_177229_b(BlockGlassWall.ROTATED); axis = rotated ? 0 : 2; double offset = PanelDepth.offset(state.func_177229_b(BlockGlassWall.DEPTH)) / 16.0D; plane = Double.doubleToLongBits((rotated ? pos.func_177958_n() : pos.func_177952_p()) + .5D + (rotated ? -offset : offset)); }
        /**
         * Block states are compared by identity, so hashCode uses the identity hash to stay
         * consistent with equals.
         */
        @Override public int hashCode() { return Objects.hash(System.identityHashCode(state), shader, axis, plane); }
        @Override public boolean equals(Object other) { if (!(other instanceof Key)) return false; Key key = (Key) other; return state == key.state && shader == key.shader && axis == key.axis && plane == key.plane; }
    }
    /**
     * bytes is an estimate from recordBytes, not the real GPU size; accounted makes sure it is
     * added to retainedBytes once and removed once.
     */
    static final class Group { final Section section; final List<TileEntityProgrammableGlass> members; final TileEntityProgrammableGlass anchor; final AxisAlignedBB bounds; final VertexFormat format; final int[] records; final int bytes; final Map<TileEntityProgrammableGlass, BlockPos> positions = new IdentityHashMap<>(); private VertexBuffer buffer; private boolean accounted;
        /**
         * Each member's position is recorded at build time so that current can reject a group once
         * any tile has moved; bounds is the union of the members' unit block boxes.
         */
        Group(Section section, List<TileEntityProgrammableGlass> members, VertexFormat format, int[] records) { this.section = section; this.format = new VertexFormat(format); this.records = records; this.members = Collections.unmodifiableList(new ArrayList<>(members)); anchor = members.get(0); AxisAlignedBB box = null; for (TileEntityProgrammableGlass tile : members) { BlockPos pos = tile.func_174877_v().func_185334_h(); positions.put(tile, pos); AxisAlignedBB next = new AxisAlignedBB(pos); box = box == null ? next : box.func_111270_a(next); } bounds = box; bytes = recordBytes(records.length, members.size()); }
        /**
         * Starts a quad draw on JOINED (mode 7 is GL_QUADS), loads the joined records as its
         * state, finishes it and uploads the result into a new buffer. Only then does it count the
         * bytes.
         */
        void upload() { JOINED.func_181668_a(7, format); try { JOINED.func_178993_a(JOINED.new State(records, new VertexFormat(format))); } finally { JOINED.func_178977_d(); } buffer = new VertexBuffer(format); buffer.func_181722_a(JOINED.func_178966_f()); retainedBytes += bytes; accounted = true; uploads++; }
        /**
         * A group may be drawn only while its buffer exists, its section is current, and the live
         * block format still matches the one it was built with.
         */
        boolean current() { return buffer != null && section.current && VertexFormats.same(format, BlockSurfaceFormat.get()); }
        void delete() { if (buffer != null) { buffer.func_177362_c(); buffer = null; } if (accounted) { retainedBytes -= bytes; accounted = false; } }
        /**
         * Vertices larger than 32 bytes are treated as the shader-extended format, so the anchor
         * tile is passed to the shader hook first to select its material.
         */
        void draw(double x, double y, double z) { boolean shadow = VehicleRenderPass.shadow(); if (format.func_177338_f() > 32) { try { SHADER_TILE.invoke(null, anchor); } catch (ReflectiveOperationException failure) { throw new IllegalStateException("Cannot select retained frame shader material", failure); } }
            GlassPaneGpuTimers.Token timing = GlassPaneGpuTimers.begin(shadow ? "retained-frame-shadow" : "retained-frame-main"); GlStateManager.func_179094_E();
            // Vertices are relative to the section origin while x, y, z place the anchor, so the
            // translation subtracts the anchor's offset within the section. Blending uses 770/771
            // for colour (source alpha, one minus source alpha) and ONE, ZERO for alpha.
            try { BlockPos pos = positions.get(anchor); GlStateManager.func_179137_b(x + section.origin.func_177958_n() - pos.func_177958_n(), y + section.origin.func_177956_o() - pos.func_177956_o(), z + section.origin.func_177952_p() - pos.func_177952_p()); Minecraft.func_71410_x().func_110434_K().func_110577_a(TextureMap.field_110575_b); GlStateManager.func_179140_f(); GlStateManager.func_179129_p(); GlStateManager.func_179147_l(); GlStateManager.func_179120_a(770, 771, 1, 0); GlStateManager.func_179132_a(true); GlStateManager.func_179131_c(1, 1, 1, 1); BlockMeshVbo.draw(buffer, format, BlockRenderLayer.TRANSLUCENT, false); if (shadow) shadowDraws++; else mainDraws++; }
            finally { GlStateManager.func_179084_k(); GlStateManager.func_179089_o(); GlStateManager.func_179145_e(); GlStateManager.func_179131_c(1, 1, 1, 1); GlStateManager.func_179121_F(); GlassPaneGpuTimers.end(timing); } }
    }
    /**
     * Both catches return null, so a missing or incompatible shaders class only turns off the
     * shader path.
     */
    private static Method shaderTile() { try { return Class.forName("net.optifine.shaders.Shaders").getMethod("nextBlockEntity", TileEntity.class); } catch (ClassNotFoundException absent) { return null; } catch (ReflectiveOperationException | LinkageError unsupported) { return null; } }
    // Packed position of the 16x16x16 section containing pos.
    static long sectionKey(BlockPos pos) { return new BlockPos(pos.func_177958_n() & ~15, pos.func_177956_o() & ~15, pos.func_177952_p() & ~15).func_177986_g(); }
    /**
     * A tile counts only if it belongs to the tracked world, is not invalid, its position passes
     * the world check, and the world still holds this exact object there.
     */
    private static boolean installed(TileEntity tile) { return world != null && tile.func_145831_w() == world && !tile.func_145837_r() && world.func_175667_e(tile.func_174877_v()) && world.func_175625_s(tile.func_174877_v()) == tile; }
    static boolean enabled() { return GlassPanePolicy.retainedEnabled() && !Boolean.getBoolean("evmevel.benchmarkLegacyGlazing"); }

    /**
     * Runs only for world objects that are non-null, have their client flag set, and are not
     * vehicle worlds. A full queue sets rescan instead of dropping the change, and the tile's
     * section is invalidated either way.
     */
    public static void changed(TileEntityProgrammableGlass tile) { if (!enabled() || tile.func_145831_w() == null || !tile.func_145831_w().field_72995_K || tile.func_145831_w() instanceof VehicleWorld) return; synchronized (QUEUED) { if (QUEUED.size() < MAX_QUEUED) QUEUED.add(tile); else rescan = true; } invalidateSection(tile.func_174877_v()); }
    public static void invalidateSection(BlockPos pos) { if (!enabled()) return; synchronized (QUEUED) { if (INVALIDATED.size() < MAX_QUEUED) INVALIDATED.add(sectionKey(pos)); else rescan = true; } }
    /**
     * Invalidates the 27 positions around pos. The set removes duplicates, so a block at x = 16
     * marks both the section at 0 and the one at 16 along that axis.
     */
    private static void neighbours(BlockPos pos) { for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) for (int x = -1; x <= 1; x++) invalidateSection(pos.func_177982_a(x, y, z)); }
    /**
     * Coordinates are snapped to section starts; for x from 0 to 40, that is (32 - 0 + 16) / 16 =
     * 3 sections. A volume above MAX_QUEUED, or one that fills the queue partway, becomes a
     * rescan. Long arithmetic keeps the size check from overflowing.
     */
    private static void range(int x1, int y1, int z1, int x2, int y2, int z2) { int ax = Math.min(x1, x2) & ~15, bx = Math.max(x1, x2) & ~15, ay = Math.min(y1, y2) & ~15, by = Math.max(y1, y2) & ~15, az = Math.min(z1, z2) & ~15, bz = Math.max(z1, z2) & ~15; long count = (((long) bx - ax + 16) / 16) * (((long) by - ay + 16) / 16), depth = (((long) bz - az + 16) / 16); synchronized (QUEUED) { if (count > MAX_QUEUED || depth > MAX_QUEUED || count * depth > MAX_QUEUED) { rescan = true; return; } for (long y = ay; y <= by; y += 16) for (long z = az; z <= bz; z += 16) for (long x = ax; x <= bx; x += 16) { if (INVALIDATED.size() >= MAX_QUEUED) { rescan = true; return; } INVALIDATED.add(new BlockPos((int) x, (int) y, (int) z).func_177986_g()); } } }
    /**
     * Marks every section stale and dirty without freeing buffers; flush retires them before
     * rebuilding. Clearing format makes flush copy the live format again.
     */
    public static void reload() { format = null; drawFailed = false; for (Section section : SECTIONS.values()) { section.current = false; DIRTY.add(section.key); GlassPaneTerrain.refreshAdmissions(section.origin); } }
    /**
     * Detaches the old listener, frees every buffer and bumps generation. It keeps only queued
     * tiles whose world is next and forces a rescan. The new listener turns block and light
     * updates into neighbour invalidations, and marked areas into range invalidations.
     */
    private static void reset(World next) { if (world != null && listener != null) world.func_72848_b(listener); for (Section section : SECTIONS.values()) section.retire(); SECTIONS.clear(); OWNERS.clear(); DIRTY.clear(); format = null; world = next; drawFailed = false; generation++; synchronized (QUEUED) { QUEUED.removeIf(tile -> tile.func_145831_w() != next); INVALIDATED.clear(); rescan = true; } if (next == null) return; listener = new WorldRenderListener() { @Override public void func_184376_a(World changed, BlockPos pos, IBlockState before, IBlockState after, int flags) { if (changed == world) neighbours(pos); } @Override public void func_174959_b(BlockPos pos) { neighbours(pos); } @Override public void func_147585_a(int x1, int y1, int z1, int x2, int y2, int z2) { range(x1, y1, z1, x2, y2, z2); } }; next.func_72954_a(listener); }
    /**
     * Returns null for tiles that must keep the fallback path: not installed, in a vehicle world,
     * not chunk-safe, not a programmable-glass block, not selected, or a flat corner. Without
     * shader vertices, every tile shares the material value Integer.MIN_VALUE.
     */
    private static Key selection(TileEntityProgrammableGlass tile) { if (!installed(tile) || tile.func_145831_w() instanceof VehicleWorld || !GlassFrameChunks.retainedSafe(tile)) return null; IBlockState state = world.func_180495_p(tile.func_174877_v()); if (!(state.func_177230_c() instanceof BlockProgrammableGlass) || !GlassFrameChunks.selected(tile) || GlassSurfaceGroups.flatCorner(tile, state) != null) return null; return new Key(state, format.func_177338_f() > 32 ? SHADER_MATERIAL.key(tile) : Integer.MIN_VALUE, tile.func_174877_v()); }
    /**
     * 8 bytes per int plus 256 fixed and 80 per member; 1000 ints and 3 members give 8000 + 256 +
     * 240 = 8496. Math.addExact and multiplyExact throw rather than wrap.
     */
    static int recordBytes(int ints, int members) { return Math.addExact(Math.multiplyExact(ints, 8), 256 + members * 80); }
    /**
     * Block light is forced to 0xF0 in its low 16 bits, keeping the upper half, when the
     * appearance emits light. The mesh is placed relative to the section origin and shifted by the
     * panel depth along x (rotated) or z. The finally blocks pop the shader context only if it was
     * pushed and always finish and reset COMPONENT.
     */
    static int[] capture(TileEntityProgrammableGlass tile, IBlockState state, VertexFormat format, BlockPos origin) { COMPONENT.func_181668_a(7, format); boolean context = false; try { context = VehicleShaderContext.push(tile, COMPONENT); int light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), tile.frameAppearance.light()); if (tile.frameAppearance.light() > 0) light = (light & ~0xFFFF) | 0xF0; boolean rotated = state.func_177229_b(BlockGlassWall.ROTATED); double depth = PanelDepth.offset(state.func_177229_b(BlockGlassWall.DEPTH)) / 16.0D; GlassFrameMesh.get(tile).drawPlaced(COMPONENT, tile.func_174877_v().func_177958_n() - origin.func_177958_n() - (rotated ? depth : 0.0D), tile.func_174877_v().func_177956_o() - origin.func_177956_o(), tile.func_174877_v().func_177952_p() - origin.func_177952_p() + (rotated ? 0.0D : depth), rotated ? 3 : 0, light); }
        finally { try { if (context) VehicleShaderContext.pop(COMPONENT); } finally { COMPONENT.func_178977_d(); COMPONENT.func_178969_c(0, 0, 0); } } return COMPONENT.func_181672_a().func_179013_a(); }
    /**
     * size must equal the summed lengths of parts, or the copy fails or leaves trailing zeros.
     */
    private static int[] join(List<int[]> parts, int size) { int[] result = new int[size]; int at = 0; for (int[] part : parts) { System.arraycopy(part, 0, result, at, part.length); at += part.length; } return result; }
    /**
     * A group that would exceed LIMIT is dropped and its tiles keep the fallback. If upload
     * throws, delete undoes any buffer and accounting before the failure reaches rebuild.
     */
    private static void install(Section section, List<TileEntityProgrammableGlass> members, List<int[]> parts, int size) { if (members.isEmpty()) return; Group group = new Group(section, members, format, join(parts, size)); if (retainedBytes + group.bytes > LIMIT) { unavailable = "frame-byte-limit"; return; } try { group.upload(); section.groups.add(group); for (TileEntityProgrammableGlass tile : members) OWNERS.put(tile, group); builds++; } catch (RuntimeException | LinkageError failure) { group.delete(); throw failure; } }
    /**
     * Tiles are sorted by position inside each Key so the grouping order is repeatable. A tile is
     * skipped when it produces no records or is alone over MAX_GROUP; otherwise a new group starts
     * whenever adding it would pass MAX_GROUP. Any failure retires the whole section, and the
     * warning is logged once. The section is still marked current, so its tiles simply have no
     * owner and fall back.
     */
    private static void rebuild(Section section) { section.retire(); section.tiles.removeIf(candidate -> !installed(candidate) || sectionKey(candidate.func_174877_v()) != section.key); Map<Key, List<TileEntityProgrammableGlass>> groups = new LinkedHashMap<>(); for (TileEntityProgrammableGlass tile : section.tiles) { Key key = selection(tile); if (key != null) groups.computeIfAbsent(key, k -> new ArrayList<>()).add(tile); } try { for (Map.Entry<Key, List<TileEntityProgrammableGlass>> entry : groups.entrySet()) { entry.getValue().sort(Comparator.comparing(TileEntity::func_174877_v)); List<TileEntityProgrammableGlass> members = new ArrayList<>(); List<int[]> parts = new ArrayList<>(); int size = 0; for (TileEntityProgrammableGlass tile : entry.getValue()) { int[] records = capture(tile, entry.getKey().state, format, section.origin); if (records.length == 0) continue; if (recordBytes(records.length, 1) > MAX_GROUP) { unavailable = "frame-owner-byte-limit"; continue; } if (recordBytes(size + records.length, members.size() + 1) > MAX_GROUP) { install(section, members, parts, size); members.clear(); parts.clear(); size = 0; } members.add(tile); parts.add(records); size += records.length; } install(section, members, parts, size); } } catch (RuntimeException | LinkageError failure) { section.retire(); unavailable = "frame-build-failed"; if (!warned) { warned = true; if (EvmeVel.logger != null) EvmeVel.logger.warn("Retained glass frame unavailable; keeping frame fallback", failure); } } section.current = true; generation++; GlassPaneTerrain.refreshAdmissions(section.origin); }

    public static void flush() {
        // A world change resets everything. When the feature is off, the scene benchmark omits
        // glazing, or buffers are not supported, all sections are freed so no stale geometry stays
        // drawable.
        Minecraft mc = Minecraft.func_71410_x(); if (mc == null) return; if (mc.field_71441_e != world) reset(mc.field_71441_e); if (world == null) { unavailable = "world-unloaded"; return; } if (!enabled() || WorldSceneBenchmark.omitGlazing() || !OpenGlHelper.func_176075_f()) { if (!SECTIONS.isEmpty()) reset(world); unavailable = "frame-retained-disabled"; return; }
        // A changed block format reloads every section. After a draw failure, or when the format
        // or shader hooks are unsupported, groups are freed but sections stay dirty, so they
        // rebuild once the condition clears.
        VertexFormat current = BlockSurfaceFormat.get(); if (format == null || !VertexFormats.same(format, current)) { reload(); format = new VertexFormat(current); } if (drawFailed || !BlockMeshVbo.supportsRetained(current) || (current.func_177338_f() > 32 && (SHADER_TILE == null || !VehicleShaderContext.available()))) { for (Section section : SECTIONS.values()) { if (!section.groups.isEmpty()) section.retire(); DIRTY.add(section.key); } unavailable = drawFailed ? "frame-draw-failed" : "unsupported-frame-shader-hooks"; return; }
        // The queues are drained under the lock into local sets. A rescan marks every known
        // section dirty and queues each glass tile in the world's tile list.
        Set<TileEntityProgrammableGlass> queued = Collections.newSetFromMap(new IdentityHashMap<>()); synchronized (QUEUED) { queued.addAll(QUEUED); QUEUED.clear(); DIRTY.addAll(INVALIDATED); INVALIDATED.clear(); if (rescan) { DIRTY.addAll(SECTIONS.keySet()); for (TileEntity tile : world.field_147482_g) if (tile instanceof TileEntityProgrammableGlass) queued.add((TileEntityProgrammableGlass) tile); rescan = false; } }
        // Only installed tiles are added, creating their section when needed. A tile with no chunk
        // publication is also reported to the chunk tracker.
        for (TileEntityProgrammableGlass tile : queued) if (installed(tile)) { long key = sectionKey(tile.func_174877_v()); Section section = SECTIONS.computeIfAbsent(key, Section::new); section.tiles.add(tile); DIRTY.add(key); section.current = false; if (tile.frameChunkPublication == null) GlassFrameChunks.changed(tile); }
        // Every dirty section is retired first, so nothing stale is drawn while it waits; at most
        // MAX_SECTIONS_PER_FLUSH are rebuilt and the rest stay in DIRTY. A section left with no
        // tiles is removed.
        for (long key : DIRTY) { Section section = SECTIONS.get(key); if (section != null && !section.groups.isEmpty()) section.retire(); } unavailable = "none"; int count = 0; Iterator<Long> dirty = DIRTY.iterator(); while (dirty.hasNext() && count++ < MAX_SECTIONS_PER_FLUSH) { long key = dirty.next(); dirty.remove(); Section section = SECTIONS.get(key); if (section == null) continue; rebuild(section); if (section.tiles.isEmpty()) SECTIONS.remove(key); }
    }
    /**
     * Returns the owning group only if the tile and the anchor are both valid and unmoved since
     * the build and the group passes its own current check. Otherwise the caller treats the tile
     * as unhandled.
     */
    private static Group current(TileEntityProgrammableGlass tile) { Group group = OWNERS.get(tile); return group != null && world == tile.func_145831_w() && !tile.func_145837_r() && group.positions.get(tile).equals(tile.func_174877_v()) && group.positions.get(group.anchor).equals(group.anchor.func_174877_v()) && !group.anchor.func_145837_r() && group.current() ? group : null; }
    public static boolean handles(TileEntityProgrammableGlass tile) { return current(tile) != null; }
    public static boolean anchor(TileEntityProgrammableGlass tile) { Group group = current(tile); return group != null && group.anchor == tile; }
    /**
     * Only the anchor gets bounds, and those cover the whole group, so culling one box covers
     * every member.
     */
    public static AxisAlignedBB bounds(TileEntityProgrammableGlass tile) { Group group = current(tile); return group != null && group.anchor == tile ? group.bounds : null; }
    /**
     * Members other than the anchor return true without drawing because the anchor draws their
     * geometry; render pass 1 is skipped. A draw failure sets drawFailed, which makes the next
     * flush free every group, and returns false so the tile falls back.
     */
    public static boolean draw(TileEntityProgrammableGlass tile, double x, double y, double z) { Group group = current(tile); if (group == null) return false; if (group.anchor == tile && MinecraftForgeClient.getRenderPass() != 1) try { group.draw(x, y, z); } catch (RuntimeException | LinkageError failure) { drawFailed = true; invalidateSection(tile.func_174877_v()); if (!warned) { warned = true; if (EvmeVel.logger != null) EvmeVel.logger.warn("Retained frame draw unavailable; restoring frame fallback", failure); } return false; } return true; }
    /**
     * Counts frames drawn by the fallback path, split by shadow and main pass.
     */
    static void legacyDraw() { if (VehicleRenderPass.shadow()) legacyShadowDraws++; else legacyMainDraws++; }
    /**
     * Counts groups only in current sections; owners, bytes and pending reflect the raw tables.
     */
    public static String diagnostics() { int groups = 0; for (Section section : SECTIONS.values()) if (section.current) groups += section.groups.size(); return "retained-frame-owners=" + OWNERS.size() + " retained-frame-groups=" + groups + " retained-frame-bytes=" + retainedBytes + " retained-frame-pending=" + DIRTY.size() + " retained-frame-builds=" + builds + " retained-frame-uploads=" + uploads + " retained-frame-main-draws=" + mainDraws + " retained-frame-shadow-draws=" + shadowDraws + " legacy-frame-main-draws=" + legacyMainDraws + " legacy-frame-shadow-draws=" + legacyShadowDraws + " retained-frame-fallback=" + unavailable + " " + GlassFrameChunks.diagnostics(); }
    private GlassFrameRetained() {}
}
