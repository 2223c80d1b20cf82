/*
 * Builds and caches the quads for a housing block model, either a full cube or a half slab, turned
 * toward a facing and showing only the world faces whose bits are set in a six-bit visibility
 * mask. The quad-list method reads finish, side finish, visibility, tile sides, per-face textures
 * and joined planes from the extended block state. Uniform housings are served from shared
 * per-variant quad families, or failing that a keyed list cache, while all others are keyed by a
 * ProfileKey in a weighted cache. Single quads are built once per variant key by build, which lays
 * out mesh vertices, rotates them to the facing and reorders their corners. All caches hang off
 * one Geometry, which ensureFormat replaces whenever the supplied vertex format stops matching, so
 * a format change drops every cached quad.
 */
package com.evmevel.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockProgrammableSlab;
import com.evmevel.blocks.HousingFaceLayouts;
import com.evmevel.blocks.ProgrammableHousingState;
import com.evmevel.render.HousingTexturePolicy;
import com.evmevel.render.ScreenHousingMesh;
import com.evmevel.tiles.FaceTextures;
import com.evmevel.tiles.ScreenHousingTextures;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.block.BlockSlab;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EnumFaceDirection;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.property.IExtendedBlockState;

public final class ProgrammableHousingModel implements IBakedModel {
    /**
     * Local face order: a local face id is the index into this array, the bit of a local mask, and
     * the mesh quad index build reads.
     */
    private static final EnumFacing[] FACE = {EnumFacing.UP, EnumFacing.DOWN, EnumFacing.WEST,
            EnumFacing.EAST, EnumFacing.NORTH, EnumFacing.SOUTH};
    /** Visible quad ids in ascending face order. */
    private static final byte[][] MASK_FACES = maskFaces();
    /** Local face mask for each facing and world visibility mask. */
    private static final byte[][] LOCAL_MASKS = localMasks();

    /**
     * Model whose item-side properties and null-state quads are passed through as they are.
     */
    private final IBakedModel delegate;
    /**
     * Selects the slab mesh and lets the HALF property set the upper flag; otherwise the cube mesh
     * is used and upper stays false.
     */
    private final boolean slab;
    /**
     * When set, faces without a chosen per-face texture take the per-face storage texture instead
     * of the finish texture.
     */
    private final boolean storage;
    /**
     * Resolves sprite names for build and the joined-face mapping; the public constructors route
     * names through the running client.
     */
    private final Function<String, TextureAtlasSprite> sprites;
    /**
     * Polled on every quad request; a result unequal to the current Geometry's format triggers a
     * rebuild of all caches.
     */
    private final Supplier<VertexFormat> formats;
    /**
     * These four limits equal the literals used in Geometry: face-list entries, profile cache
     * weight (8 MiB), uniform byte budget (2 MiB) and uniform table slots.
     */
    static final int MAX_FACE_LISTS = 1024;
    static final long MAX_PROFILE_BYTES = 8388608L;
    static final long MAX_UNIFORM_BYTES = 2097152L;
    private static final int UNIFORM_SLOTS = 1024;

    /**
     * Format-specific cache set; every cached quad was built for format, so the whole object is
     * swapped out rather than cleared entry by entry.
     */
    private static final class Geometry {
        final VertexFormat format;
        /**
         * Single quads by the mixed-radix key from face, so every list built for the same variant
         * reuses one quad instance.
         */
        final Map<Long, BakedQuad> variants = new ConcurrentHashMap<>();
        /**
         * Mapped joined-face lists keyed by a string of texture, facing, local face, tile sides,
         * plane, upper and storage flag, at most 2048 entries.
         */
        final Cache<String, List<BakedQuad>> joinedFaces = CacheBuilder.newBuilder()
                .maximumSize(2048).build();
        /**
         * Fallback lists for uniform housings that get no family, keyed by listKey.
         */
        final Cache<Long, List<BakedQuad>> faceLists = CacheBuilder.newBuilder()
                .maximumSize(1024).build();
        /**
         * Open-addressed table of 1024 slots probed linearly by uniformSlot; entries are only ever
         * added, and only under a lock on this array.
         */
        final AtomicReferenceArray<UniformEntry> uniformFamilies =
                new AtomicReferenceArray<UniformEntry>(1024);
        /**
         * Estimated bytes held by uniform families, starting from a fixed base of 512 * 16 + 64 =
         * 8256; it only grows, and new families are refused once it would pass 2 MiB.
         */
        volatile long uniformBytes = 512 * 16L + 64;
        volatile int uniformCount;
        /**
         * Non-uniform lists, evicted once the summed profileBytes weights pass 8 MiB.
         */
        final Cache<ProfileKey, List<BakedQuad>> profiles = CacheBuilder.newBuilder()
                .maximumWeight(8 * 1024 * 1024)
                .weigher((ProfileKey key, List<BakedQuad> quads) ->
                        profileBytes(key, quads))
                .build();

        /**
         * Stores a VertexFormat built from live, which ensureFormat compares against the format
         * each request supplies.
         */
        Geometry(VertexFormat live) { this.format = new VertexFormat(live); }
    }
    /**
     * Replaced as a whole by ensureFormat; volatile so readers see a fully built Geometry.
     */
    private volatile Geometry geometry;
    /**
     * One probe per thread lets profile cache hits run without allocating a key.
     */
    private static final ThreadLocal<ProfileLookup> PROFILE_LOOKUP =
            ThreadLocal.withInitial(ProfileLookup::new);
    /**
     * Counts face lists after cleanUp so pending evictions are not counted; zero before the first
     * quad request creates a Geometry.
     */
    long cachedFaceLists() {
        Geometry current = geometry;
        if (current == null) return 0L;
        current.faceLists.cleanUp();
        return current.faceLists.size();
    }
    /**
     * Running budget estimate; zero before a Geometry exists and 8256 right after one is created.
     */
    long cachedUniformBytes() {
        Geometry current = geometry;
        return current == null ? 0L : current.uniformBytes;
    }
    int cachedUniformFamilies() {
        Geometry current = geometry;
        return current == null ? 0 : current.uniformCount;
    }
    /**
     * Shared quads of one uniform housing variant, with cached views per
     * visibility mask.
     */
    private static final class UniformFamily {
        /**
         * Six slots indexed by local face id; slots outside the first mask stay null until
         * uniformQuads fills them.
         */
        final BakedQuad[] quads;
        final int firstMask;
        /**
         * View for the mask that created the family, served without touching visible.
         */
        final List<BakedQuad> first;
        /**
         * Lazily created 64-entry table of views indexed by local mask; written only under the
         * family lock.
         */
        volatile AtomicReferenceArray<List<BakedQuad>> visible;

        UniformFamily(BakedQuad[] quads, int mask) {
            this.quads = quads;
            this.firstMask = mask;
            this.first = Collections.unmodifiableList(new FaceView(quads, MASK_FACES[mask]));
        }
        /**
         * Returns null while no view for mask has been published, which sends the caller on to
         * uniformQuads.
         */
        List<BakedQuad> get(int mask) {
            if (mask == firstMask) return first;
            AtomicReferenceArray<List<BakedQuad>> views = visible;
            return views == null ? null : views.get(mask);
        }
        /**
         * The entry is stored before the new array is assigned to the volatile field, so a reader
         * that sees the array also sees the entry; callers hold the family lock, so two threads
         * never create competing arrays.
         */
        void publish(int mask, List<BakedQuad> view) {
            AtomicReferenceArray<List<BakedQuad>> views = visible;
            if (views == null) {
                views = new AtomicReferenceArray<List<BakedQuad>>(64);
                views.set(mask, view);
                visible = views;
            } else {
                views.set(mask, view);
            }
        }
    }
    /** View of the quads at the given face ids, in index order. */
    private static final class FaceView extends AbstractList<BakedQuad>
            implements RandomAccess {
        final BakedQuad[] quads;
        final byte[] indices;
        FaceView(BakedQuad[] quads, byte[] indices) {
            this.quads = quads;
            this.indices = indices;
        }
        /**
         * Reads through to the shared array, so the view sees whichever quad sits in each indexed
         * slot.
         */
        public BakedQuad get(int index) { return quads[indices[index]]; }
        public int size() { return indices.length; }
    }
    private static final class UniformEntry {
        /**
         * Full key kept beside the family because colliding keys probe into neighbouring slots.
         */
        final long key;
        final UniformFamily family;
        UniformEntry(long key, UniformFamily family) {
            this.key = key;
            this.family = family;
        }
    }
    /**
     * Returns the slot holding key, or the first empty slot from its home slot onward. A key whose
     * hashCode is 0x00010001 folds to 0x00010000 and masks to home slot 0; taken slots are
     * skipped, wrapping from 1023 back to 0.
     */
    private static int uniformSlot(Geometry current, long key) {
        int hash = Long.hashCode(key);
        hash ^= hash >>> 16;
        int slot = hash & 1023;
        while (true) {
            UniformEntry entry = current.uniformFamilies.get(slot);
            if (entry == null || entry.key == key) return slot;
            slot = (slot + 1) & 1023;
        }
    }
    /**
     * Lists, for each six-bit local mask, its set bits in ascending order; mask 37 (binary 100101)
     * gives ids 0, 2 and 5, that is UP, WEST and SOUTH.
     */
    private static byte[][] maskFaces() {
        byte[][] result = new byte[64][];
        for (int mask = 0; mask < 64; mask++) {
            byte[] indices = new byte[Integer.bitCount(mask)];
            int count = 0;
            for (byte face = 0; face < 6; face++) {
                if ((mask & (1 << face)) != 0) indices[count++] = face;
            }
            result[mask] = indices;
        }
        return result;
    }
    /**
     * For each facing and each world visibility mask, sets local bit l when the world face that
     * FACE[l] turns into under that facing is visible, so uniform lookups can index families by
     * local face.
     */
    private static byte[][] localMasks() {
        byte[][] result = new byte[6][64];
        for (EnumFacing facing : EnumFacing.values()) {
            for (int visible = 0; visible < 64; visible++) {
                int mask = 0;
                for (int local = 0; local < 6; local++) {
                    if ((visible & (1 << worldFace(FACE[local],
                            facing).func_176745_a())) != 0) mask |= 1 << local;
                }
                result[facing.func_176745_a()][visible] = (byte) mask;
            }
        }
        return result;
    }
    /**
     * Finds or creates the shared family for key, building quads only for the local faces in mask.
     * Returns null when the byte budget is already spent, and the caller then falls back to the
     * faceLists cache.
     */
    private UniformFamily uniformFamily(Geometry current, long key, int mask,
                                         int finish, EnumFacing facing, boolean upper, int layout) {
        int slot = uniformSlot(current, key);
        UniformEntry cached = current.uniformFamilies.get(slot);
        if (cached != null && cached.key == key) return cached.family;
        // Estimated cost of one family: 4096 plus six quads at 96 + 16 * stride bytes. With a
        // stride of 7 that is 4096 + 6 * 208 = 5344, so after the 8256 base the 2 MiB budget
        // admits 390 families, well under the 1024 slots.
        long bytes = 64 * 64L + 6L * (96L + 16L * current.format.func_181719_f());
        // Checked before building so an exhausted budget costs no quad work.
        if (current.uniformBytes + bytes > 2L * 1024 * 1024) return null;
        BakedQuad[] quads = new BakedQuad[6];
        for (byte local : MASK_FACES[mask]) {
            quads[local] = face(current, finish, facing, upper, layout, local, storage);
        }
        UniformFamily built = new UniformFamily(quads, mask);
        // Re-probes under the lock because another thread may have filled the slot since the first
        // probe; a non-null entry found there always carries this key.
        synchronized (current.uniformFamilies) {
            slot = uniformSlot(current, key);
            cached = current.uniformFamilies.get(slot);
            if (cached != null) return cached.family;
            // If the budget ran out meanwhile, the family is still returned but not stored, so the
            // next request builds it again.
            if (current.uniformBytes + bytes <= 2L * 1024 * 1024) {
                current.uniformFamilies.set(slot, new UniformEntry(key, built));
                current.uniformBytes += bytes;
                current.uniformCount++;
            }
            return built;
        }
    }
    /**
     * Returns the view for mask, building missing quads outside the lock; face caches each quad in
     * variants, so racing builders end up with the same instances.
     */
    private List<BakedQuad> uniformQuads(Geometry current, UniformFamily family, int mask,
                                          int finish, EnumFacing facing, boolean upper, int layout) {
        List<BakedQuad> cached = family.get(mask);
        if (cached != null) return cached;
        byte[] indices = MASK_FACES[mask];
        BakedQuad[] built = new BakedQuad[indices.length];
        for (int i = 0; i < indices.length; i++) {
            built[i] = face(current, finish, facing, upper, layout, indices[i], storage);
        }
        synchronized (family) {
            cached = family.get(mask);
            if (cached != null) return cached;
            for (int i = 0; i < indices.length; i++) {
                // Only empty slots are filled, so quads already exposed through earlier views are
                // never swapped.
                if (family.quads[indices[i]] == null) family.quads[indices[i]] = built[i];
            }
            cached = Collections.unmodifiableList(new FaceView(family.quads, indices));
            family.publish(mask, cached);
            return cached;
        }
    }
    /** Cache key for non-uniform quad lists. */
    private static final class ProfileKey {
        final int finish, side, layout, visible, facing, hash;
        final boolean upper;
        final FaceTextures faces;
        final HousingFaceLayouts joined;
        /**
         * Copies the probe while its faces and joined references are still set; the caller clears
         * the probe right after.
         */
        ProfileKey(ProfileLookup lookup) {
            finish = lookup.finish;
            side = lookup.side;
            layout = lookup.layout;
            visible = lookup.visible;
            facing = lookup.facing;
            upper = lookup.upper;
            faces = lookup.faces;
            joined = lookup.joined;
            hash = lookup.hash;
        }
        @Override public int hashCode() { return hash; }
        /**
         * Hands a probe to its own comparison so a ProfileKey and a ProfileLookup compare equal in
         * either direction.
         */
        @Override public boolean equals(Object value) {
            if (value instanceof ProfileLookup)
                return value.equals(this);
            if (!(value instanceof ProfileKey)) return false;
            ProfileKey key = (ProfileKey) value;
            return finish == key.finish && side == key.side &&
                    layout == key.layout && visible == key.visible &&
                    facing == key.facing && upper == key.upper && faces.equals(
                            key.faces) && samePlanes(joined, key.joined, visible);
        }
    }
    /** Reusable per-thread probe for the profile cache; a miss copies it into a ProfileKey. */
    private static final class ProfileLookup {
        int finish, side, layout, visible, facing, hash;
        boolean upper;
        FaceTextures faces;
        HousingFaceLayouts joined;
        /**
         * Fills the probe and precomputes a hash over exactly what equals compares: planes count
         * only for visible faces, matching samePlanes, so keys that differ only in hidden faces
         * hash and compare equal.
         */
        void set(int finish, int side, int layout, int visible, EnumFacing facing,
                 boolean upper, FaceTextures faces, HousingFaceLayouts joined) {
            this.finish = finish;
            this.side = side;
            this.layout = layout;
            // Masked to six bits so higher bits in the state value do not split otherwise equal
            // keys.
            this.visible = visible & 63;
            this.facing = facing.func_176745_a();
            this.upper = upper;
            this.faces = faces;
            this.joined = joined;
            int h = 31 * (31 * (31 * (31 * finish + side) + layout) + this.visible)
                    + this.facing;
            h = 31 * h + (upper ? 1 : 0);
            h = 31 * h + faces.hashCode();
            for (EnumFacing face : FACE) {
                if ((this.visible & 1 << face.func_176745_a()) == 0) continue;
                HousingFaceLayouts.Plane plane = joined.face(face);
                h = 31 * h + (plane == null ? 0 : 1);
                if (plane != null) {
                    for (int axis = 0; axis < 3; axis++) {
                        h = 31 * h + plane.min(axis);
                        h = 31 * h + plane.size(axis);
                    }
                }
            }
            this.hash = h;
        }
        /**
         * Drops the object references so the thread's probe does not keep a state's textures or
         * layouts reachable between requests.
         */
        void clear() {
            faces = null;
            joined = null;
        }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object value) {
            if (!(value instanceof ProfileKey)) return false;
            ProfileKey key = (ProfileKey) value;
            return finish == key.finish && side == key.side &&
                    layout == key.layout && visible == key.visible &&
                    facing == key.facing && upper == key.upper && faces.equals(
                    key.faces) && samePlanes(joined, key.joined, visible);
        }
    }
    /**
     * Compares only the planes of faces set in visible; two absent planes match, while one absent
     * and one present do not.
     */
    private static boolean samePlanes(HousingFaceLayouts a, HousingFaceLayouts b, int visible) {
        if (a == b) return true;
        for (EnumFacing face : FACE) {
            if ((visible & 1 << face.func_176745_a()) == 0) continue;
            HousingFaceLayouts.Plane x = a.face(face), y = b.face(face);
            if (x == y) continue;
            if (x == null || y == null) return false;
            for (int axis = 0; axis < 3; axis++) {
                if (x.min(axis) != y.min(axis) || x.size(axis) != y.size(axis)) return false;
            }
        }
        return true;
    }
    /**
     * Estimated weight for the profile cache: 576 base, 64 plus 96 per present plane when layouts
     * are joined, and 96 plus 4 bytes per vertex int for each quad. Six quads of 28 ints without
     * joins weigh 576 + 6 * 208 = 1824.
     */
    private static int profileBytes(ProfileKey key, List<BakedQuad> quads) {
        long bytes = 576L;
        if (key.joined != HousingFaceLayouts.NONE) {
            bytes += 64;
            for (EnumFacing face : FACE) {
                if (key.joined.face(face) != null) bytes += 96;
            }
        }
        for (BakedQuad quad : quads) bytes += 96L + 4L * quad.func_178209_a().length;
        // Capped so the int weight cannot overflow.
        return (int) Math.min(Integer.MAX_VALUE, bytes);
    }
    /**
     * Re-sums the weights of live entries after cleanUp drops pending evictions.
     */
    long cachedProfileBytes() {
        Geometry current = geometry;
        if (current == null) return 0L;
        current.profiles.cleanUp();
        long bytes = 0;
        for (Map.Entry<ProfileKey, List<BakedQuad>> entry : current.profiles.asMap().entrySet())
            bytes += profileBytes(entry.getKey(), entry.getValue());
        return bytes;
    }
    long cachedProfiles() {
        Geometry current = geometry;
        if (current == null) return 0L;
        current.profiles.cleanUp();
        return current.profiles.size();
    }
    /**
     * Cube or slab model without storage textures.
     */
    public ProgrammableHousingModel(IBakedModel delegate, boolean slab) {
        this(delegate, slab, false);
    }
    public ProgrammableHousingModel(IBakedModel delegate, boolean slab, boolean storage) {
        this(delegate, slab, storage, name -> Minecraft
                .func_71410_x().func_147117_R().func_110572_b(name));
    }
    ProgrammableHousingModel(IBakedModel delegate, boolean slab, boolean storage,
                             Function<String, TextureAtlasSprite> sprites) {
        // The vertex format defaults to a fixed DefaultVertexFormats constant.
        this(delegate, slab, storage, sprites, () -> DefaultVertexFormats.field_176600_a);
    }
    ProgrammableHousingModel(IBakedModel delegate, boolean slab, boolean storage,
                             Function<String, TextureAtlasSprite> sprites,
                             Supplier<VertexFormat> formats) {
        this.formats = formats;
        this.sprites = sprites;
        this.storage = storage;
        this.delegate = delegate;
        this.slab = slab;
    }
    @Override
    public List<BakedQuad> func_188616_a(@Nullable IBlockState state, @Nullable EnumFacing side, long rand) {
        // Without a state the delegate supplies the quads.
        if (state == null) return delegate.func_188616_a(null, side, rand);
        if (side != null) return Collections.emptyList();
        Geometry current = ensureFormat();
        // Defaults used when the state is not extended or a property is null: finish 0, no side
        // finish, all six world faces visible, tile layout 0.
        int finish = 0, sideFinish = -1, visible = 63, tileSides = 0;
        FaceTextures faces = FaceTextures.DEFAULT;
        HousingFaceLayouts joined = HousingFaceLayouts.NONE;
        if (state instanceof IExtendedBlockState) {
            IExtendedBlockState extended = (IExtendedBlockState) state;
            FaceTextures selectedFaces =
                    extended.getValue(ProgrammableHousingState.FACES);
            if (selectedFaces != null) faces = selectedFaces;
            Integer sf = extended.getValue(ProgrammableHousingState.SIDE_FINISH);
            if (sf != null) sideFinish = sf;
            Integer f = extended.getValue(ProgrammableHousingState.FINISH);
            Integer v = extended.getValue(ProgrammableHousingState.VISIBLE);
            Integer t = extended.getValue(ProgrammableHousingState.TILE_SIDES);
            if (f != null) finish = ScreenHousingTextures.clamp(f);
            if (v != null) visible = v;
            if (t != null) tileSides = t;
            // JOINED is read only when the state lists it among its unlisted properties.
            if (extended.getUnlistedNames().contains(ProgrammableHousingState.JOINED)) {
                HousingFaceLayouts value = extended.getValue(ProgrammableHousingState.JOINED);
                if (value != null) joined = value;
            }
        }
        EnumFacing facing = state.func_177229_b(BlockAnimatedScreenSelector.FACING);
        // Only slabs consult HALF; cubes always use the lower flag.
        boolean upper = slab && state.func_177229_b(BlockProgrammableSlab.HALF)
                == BlockSlab.EnumBlockHalf.TOP;
        // An empty visibility mask returns before any cache is touched.
        if ((visible & 63) == 0) return Collections.emptyList();
        // Uniform means no joined planes, no per-face textures and one finish on every face, so
        // the quads depend only on the values packed into familyKey plus the mask.
        boolean uniform = joined == HousingFaceLayouts.NONE && !faces.enabled && (
                !slab || sideFinish < 0 || sideFinish == finish);
        // Mixed-radix key over finish, facing index (6), upper (2) and tile sides (3). Finish 2,
        // facing index 3, upper and tile sides 1 give ((2*6+3)*2+1)*3+1 = 94; visible 63 then
        // makes listKey 94*64+63 = 6079. Keys stay distinct only while tile sides is 0 to 2, the
        // range families are limited to.
        long familyKey = ((((finish * 6L
                + facing.func_176745_a()) * 2) + (upper ? 1 : 0)) * 3) + tileSides;
        long listKey = familyKey * 64L + (visible & 63);
        if (uniform) {
            // Family lookups use the local mask, since family quads are indexed by local face id.
            int mask = LOCAL_MASKS[facing.func_176745_a()][visible & 63];
            UniformFamily family = tileSides >= 0 && tileSides <= 2 ?
                    uniformFamily(current, familyKey, mask, finish, facing, upper,
                            tileSides) : null;
            if (family != null) {
                List<BakedQuad> cached = family.get(mask);
                if (cached != null) return cached;
                return uniformQuads(current, family, mask, finish, facing, upper, tileSides);
            }
            // Reached when tile sides is out of range or the family budget is spent.
            List<BakedQuad> cached = current.faceLists.getIfPresent(listKey);
            if (cached != null) return cached;
        }
        ProfileKey profile = null;
        if (!uniform) {
            // A hit returns without allocating; only a miss turns the probe into a stored
            // ProfileKey, and the finally block clears the probe even if hashing throws.
            ProfileLookup lookup = PROFILE_LOOKUP.get();
            try {
                lookup.set(finish, sideFinish, tileSides, visible, facing, upper,
                        faces, joined);
                List<BakedQuad> cached = current.profiles.getIfPresent(lookup);
                if (cached != null) return cached;
                profile = new ProfileKey(lookup);
            } finally {
                lookup.clear();
            }
        }
        List<BakedQuad> result = new ArrayList<>(6);
        // Builds each visible face in local order, testing the world face it maps to against the
        // world mask.
        for (int local = 0; local < 6; local++) {
            EnumFacing lid = worldFace(FACE[local], facing);
            if ((visible & 1 << lid.func_176745_a()) != 0) {
                // The base choice picks between finish and side finish for this local face; an
                // enabled FaceTextures may override it.
                int texture = faces.texture(FACE[local].func_176745_a(),
                        HousingTexturePolicy.baseChoice(FACE[local].func_176745_a(),
                                finish, sideFinish, slab));
                // Storage textures apply only to faces with no per-face choice.
                boolean storageSet = storage && (!faces.enabled
                        || faces.choice(FACE[local].func_176745_a()) < 0);
                HousingFaceLayouts.Plane plane = joined.face(lid);
                // Faces on a joined plane are built with layout 0 and then remapped across the
                // plane by mapJoined.
                BakedQuad quad = face(current, texture, facing, upper,
                        plane == null ? tileSides : 0, local, storageSet);
                if (plane != null) {
                    // The plane's string form is part of the key, so faces with equal planes share
                    // one mapped list.
                    String key = texture + ":" + facing + ":" + local + ":" +
                            tileSides + ":" + plane + ":" + upper + ":" + storageSet;
                    List<BakedQuad> mapped = current.joinedFaces.getIfPresent(key);
                    if (mapped == null) {
                        mapped = mapJoined(quad, plane, tileSides,
                                sprites.apply("minecraft:blocks/concrete_black"));
                        current.joinedFaces.put(key, mapped);
                    }
                    result.addAll(mapped);
                } else result.add(quad);
            }
        }
        // Both results are unmodifiable because every later request with the same key receives the
        // same list.
        if (uniform) {
            result = Collections.unmodifiableList(result);
            current.faceLists.put(listKey, result);
        } else {
            result = Collections.unmodifiableList(result);
            current.profiles.put(profile, result);
        }
        return result;
    }
    /**
     * Double-checked swap: the unlocked read serves the common case, and the locked re-check keeps
     * two threads from installing separate Geometries for one format change.
     */
    private Geometry ensureFormat() {
        VertexFormat live = formats.get();
        Geometry current = geometry;
        if (current != null && live.equals(current.format)) return current;
        synchronized (this) {
            current = geometry;
            if (current != null && live.equals(current.format)) return current;
            return geometry = new Geometry(live);
        }
    }
    /**
     * Recomputes a quad's UVs so its texture spans the whole joined plane rather than one block
     * face. Records are read with position at ints 0 to 2 and U, V at ints 4 and 5.
     */
    static List<BakedQuad> mapJoined(BakedQuad quad, HousingFaceLayouts.Plane plane,
                                      int layout, TextureAtlasSprite margin) {
        int[] data = quad.func_178209_a().clone();
        int stride = data.length / 4;
        TextureAtlasSprite sprite = quad.func_187508_a();
        int[] axes = new int[2];
        double[] signs = new double[2];
        // For U and then V, finds an edge from vertex 0 along which only that coordinate changes,
        // then the position axis that moves more than half a block along it; UV change over
        // position change gives the direction sign.
        for (int uv = 0; uv < 2; uv++) {
            for (int vertex = 1; vertex < 4; vertex++) {
                double delta = Float.intBitsToFloat(data[vertex * stride + 4 + uv]) -
                        Float.intBitsToFloat(data[4 + uv]);
                double other = Float.intBitsToFloat(data[vertex * stride + 5 - uv]) -
                        Float.intBitsToFloat(data[5 - uv]);
                if (Math.abs(delta) < 1.0e-8 || Math.abs(other) > 1.0e-8) continue;
                for (int axis = 0; axis < 3; axis++) {
                    double change = Float.intBitsToFloat(data[vertex * stride + axis]) -
                            Float.intBitsToFloat(data[axis]);
                    if (Math.abs(change) > .5) {
                        axes[uv] = axis;
                        signs[uv] = delta / change;
                    }
                }
            }
        }
        double aspect = UnifiedTextureSprites.aspect(sprite);
        // Width over height of the plane on the axes chosen for U and V.
        double surface = (double) plane.size(axes[0]) / plane.size(axes[1]);
        for (int vertex = 0; vertex < 4; vertex++) {
            for (int uv = 0; uv < 2; uv++) {
                // Position as a fraction of the plane on that axis, flipped when the texture runs
                // opposite to the axis.
                double value = (Float.intBitsToFloat(data[vertex * stride + axes[uv]]) -
                        plane.min(axes[uv])) / plane.size(axes[uv]);
                if (signs[uv] < 0) value = 1 - value;
                // Layout 2 shrinks one coordinate about the centre to keep the sprite's
                // proportions. Surface 2 with aspect 1 scales U by min(1, 2) = 1 and V by min(1,
                // 0.5) = 0.5, so V values 0 and 1 become 0.25 and 0.75.
                if (layout == 2) value = .5 + (value - .5) * (uv == 0
                        ? Math.min(1D, surface / aspect) : Math.min(1D, aspect / surface));
                // The fraction is multiplied by 16 for the same sprite methods build feeds with
                // mesh u and v.
                data[vertex * stride + 4 + uv] = Float.floatToRawIntBits(uv == 0
                        ? sprite.func_94214_a(value * 16) : sprite.func_94207_b(value * 16));
            }
        }
        // Tint, face, sprite, diffuse flag and format are carried over from the source quad.
        return Collections.singletonList(retainedQuad(data, quad.func_178211_c(),
                quad.func_178210_d(), sprite, quad.shouldApplyDiffuseLighting(), quad
                        .getFormat()));
    }
    /**
     * Returns the one shared quad for a variant. The key is mixed radix over texture, facing (6),
     * upper (2), layout (3), local face (6) and storage flag (2): texture 1, facing index 2,
     * lower, layout 0, face 3 with storage gives ((((1*6+2)*2+0)*3+0)*6+3)*2+1 = 583.
     */
    private BakedQuad face(Geometry current, int texture, EnumFacing facing, boolean upper,
                            int layout, int i, boolean storageSet) {
        long key = (((((texture * 6L +
                facing.func_176745_a()) * 2) + (upper ? 1 : 0)) * 3 +
                layout) * 6 + i) * 2 + (storageSet ? 1 : 0);
        BakedQuad cached = current.variants.get(key);
        if (cached != null) return cached;
        BakedQuad built = build(current.format, texture, facing, upper, layout, i, storageSet);
        // When two threads race, the quad stored first wins and is returned to both.
        BakedQuad raced = current.variants.putIfAbsent(key, built);
        return raced == null ? built : raced;
    }
    /**
     * finish here receives the texture id that face passes on.
     */
    private BakedQuad build(VertexFormat format, int finish, EnumFacing facing, boolean upper,
                            int layout, int i, boolean storageSet) {
        // Storage faces use a texture chosen per local face; all others use the finish texture.
        TextureAtlasSprite sprite = sprites.apply(storageSet ?
                ScreenHousingTextures.storageTexture(finish, FACE[i]) :
                ScreenHousingTextures.texture(finish));
        ScreenHousingMesh mesh =
                (slab ? ScreenHousingMesh.slab(upper, true) : ScreenHousingMesh.cube())
                        .textureLayout(layout, UnifiedTextureSprites.aspect(sprite));
        // Quarter turns about Y that bring the mesh to the block's facing.
        int rotation = (int) (180F - facing.func_185119_l()) / 90 & 3;
        int stride = format.func_181719_f();
        // Color and UV offsets come in bytes and are divided by 4 to index the int array.
        int color = format.func_177340_e() / 4;
        int uv = format.func_177344_b(0) / 4;
        int[] data = new int[4 * stride];
        EnumFacing normal = worldFace(FACE[i], facing);
        // Packs the normal's three components, scaled to plus or minus 127, into the low three
        // bytes; a downward normal (0, -1, 0) gives (-127 & 255) << 8 = 33024.
        int packedNormal = (normal.func_82601_c() * 127 & 255) | (normal.func_96559_d()
                * 127 & 255) << 8 | (normal.func_82599_e() * 127 & 255) << 16;
        ScreenHousingMesh.Vertex[] points = mesh.quads[i].vertices;
        for (int j = 0; j < 4; j++) {
            // Reads mesh vertices in the order 0, 3, 2, 1, reversing their winding.
            ScreenHousingMesh.Vertex v = points[4 - j & 3];
            // Mesh coordinates are in sixteenths of a block.
            double a = v.x / 16.0, b = v.y / 16.0, c = v.z / 16.0, x = a, z = c;
            // A facing whose func_185119_l angle is 270 gives (180 - 270) / 90 = -1, and -1 & 3 =
            // 3, which maps (x, z) to (1 - z, x) inside the unit block.
            switch (rotation) {
                case 1:
                    x = c;
                    z = 1 - a;
                    break;
                case 2:
                    x = 1 - a;
                    z = 1 - c;
                    break;
                case 3:
                    x = 1 - c;
                    z = a;
                    break;
                default:
                    break;
            }
            int offset = j * stride;
            data[offset] = Float.floatToRawIntBits((float) x);
            data[offset + 1] = Float.floatToRawIntBits((float) b);
            data[offset + 2] = Float.floatToRawIntBits((float) z);
            // -1 sets every color byte to 255.
            data[offset + color] = -1;
            data[offset + uv] = Float.floatToRawIntBits(sprite.func_94214_a(v.u));
            data[offset + uv + 1] = Float.floatToRawIntBits(sprite.func_94207_b(v.v));
            // The normal is written only when the format has a slot for it.
            if (format.func_177350_b())
                data[offset + format.func_177342_c() / 4] = packedNormal;
        }
        // Reorder the four records into EnumFaceDirection's corner order.
        canonicalizeCorners(data, normal, stride);
        // Built with tint -1 and without diffuse shading.
        return retainedQuad(data, -1, normal, sprite, false, format);
    }
    /**
     * Reorders the four records into the corner order EnumFaceDirection defines for face. bounds
     * is indexed by facing index, holding minima under WEST, DOWN and NORTH and maxima under EAST,
     * UP and SOUTH, which is what each corner's three indices select; each corner is matched to
     * the record whose position equals those bounds exactly.
     */
    private static void canonicalizeCorners(int[] data, EnumFacing face, int stride) {
        float[] bounds = new float[6];
        // Minimum bounds start at +infinity, maximum bounds at -infinity.
        bounds[EnumFacing.WEST.func_176745_a()] = Float.POSITIVE_INFINITY;
        bounds[EnumFacing.DOWN.func_176745_a()] = Float.POSITIVE_INFINITY;
        bounds[EnumFacing.NORTH.func_176745_a()] = Float.POSITIVE_INFINITY;
        bounds[EnumFacing.EAST.func_176745_a()] = Float.NEGATIVE_INFINITY;
        bounds[EnumFacing.UP.func_176745_a()] = Float.NEGATIVE_INFINITY;
        bounds[EnumFacing.SOUTH.func_176745_a()] = Float.NEGATIVE_INFINITY;
        for (int vertex = 0; vertex < 4; vertex++) {
            int at = vertex * stride;
            float x = Float.intBitsToFloat(data[at]);
            float y = Float.intBitsToFloat(data[at + 1]);
            float z = Float.intBitsToFloat(data[at + 2]);
            bounds[EnumFacing.WEST.func_176745_a()] =
                    Math.min(bounds[EnumFacing.WEST.func_176745_a()], x);
            bounds[EnumFacing.EAST.func_176745_a()] =
                    Math.max(bounds[EnumFacing.EAST.func_176745_a()], x);
            bounds[EnumFacing.DOWN.func_176745_a()] =
                    Math.min(bounds[EnumFacing.DOWN.func_176745_a()], y);
            bounds[EnumFacing.UP.func_176745_a()] =
                    Math.max(bounds[EnumFacing.UP.func_176745_a()], y);
            bounds[EnumFacing.NORTH.func_176745_a()] =
                    Math.min(bounds[EnumFacing.NORTH.func_176745_a()], z);
            bounds[EnumFacing.SOUTH.func_176745_a()] =
                    Math.max(bounds[EnumFacing.SOUTH.func_176745_a()], z);
        }
        // Copied first because records are overwritten while later corners still search the old
        // order.
        int[] original = data.clone();
        EnumFaceDirection corners = EnumFaceDirection.func_179027_a(face);
        for (int vertex = 0; vertex < 4; vertex++) {
            EnumFaceDirection.VertexInformation corner =
                    corners.func_179025_a(vertex);
            int source = 0;
            while (source < 4 && (
                    Float.intBitsToFloat(original[source * stride]) !=
                            bounds[corner.field_179184_a] ||
                    Float.intBitsToFloat(original[source * stride + 1]) !=
                            bounds[corner.field_179182_b] ||
                    Float.intBitsToFloat(original[source * stride + 2]) !=
                            bounds[corner.field_179183_c])) source++;
            // Thrown when no record sits exactly on a corner, as for a skewed or non-rectangular
            // face.
            if (source == 4) throw new IllegalStateException(
                    "Housing face is not an axis-aligned rectangle");
            System.arraycopy(original, source * stride, data, vertex * stride, stride);
        }
    }
    /**
     * Wraps vertex data in a BakedQuad after checking it holds exactly four records of the
     * format's width; the quad keeps its own clone, and its vertex-data getter returns that same
     * array.
     */
    private static BakedQuad retainedQuad(int[] data, int tint, EnumFacing face,
                                          TextureAtlasSprite sprite, boolean diffuse,
                                          VertexFormat format) {
        if (data.length != 4 * format.func_181719_f()) {
            throw new IllegalArgumentException(
                    "Housing quad format and record width differ");
        }
        int[] records = data.clone();
        return new BakedQuad(records, tint, face, sprite, diffuse, format) {
            @Override public int[] func_178209_a() { return records; }
        };
    }
    /**
     * Maps a local face to its world face through HousingTexturePolicy, using both facings' index
     * values.
     */
    private static EnumFacing worldFace(EnumFacing face, EnumFacing facing) {
        return EnumFacing.func_82600_a(HousingTexturePolicy.housingWorldFace(
                face.func_176745_a(), facing.func_176745_a()));
    }
    /**
     * Fixed true and false answers here; the remaining item and particle properties come from the
     * delegate.
     */
    @Override public boolean func_177555_b() { return true; }
    @Override public boolean func_177556_c() { return delegate.func_177556_c(); }
    @Override public boolean func_188618_c() { return false; }
    @Override public TextureAtlasSprite func_177554_e() { return delegate.func_177554_e(); }
    @Override public ItemCameraTransforms func_177552_f() { return delegate.func_177552_f(); }
    @Override public ItemOverrideList func_188617_f() { return delegate.func_188617_f(); }
}
