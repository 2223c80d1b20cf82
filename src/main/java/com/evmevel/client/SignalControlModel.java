/*
 * Wraps a base baked model of a signal control and rebuilds its quads for a mount packed as height
 * + 4 × (tilt + 4 × direction). The mount comes from the block's extended state in the world, or
 * from the item's NBT through the override list. The quad method decodes the mount into a
 * SignalControlMount transform and moves each source quad through it. For quads lying flat at
 * depth zero, it also adds a projected copy plus four connecting walls. addQuad writes the new
 * positions and packed normals into a copy of the source vertex data. Rebuilt lists for cacheable
 * states are kept in a bounded cache keyed by MountKey, which is emptied whenever the
 * ItemVariantModels generation moves on.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockSignalControl;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.SignalControlMount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.common.property.IExtendedBlockState;

/**
 * Baked model that remounts a signal control's quads onto a raised or tilted
 * base; bottom faces are extruded down to the projected base.
 */
public final class SignalControlModel implements IBakedModel {
    /**
     * The wrapped model; source quads, texture and camera transforms come from it, and
     * override-made variants share it.
     */
    private final IBakedModel base;
    private final BlockSignalControl block;
    /**
     * Packed mount used when the state carries none; the public constructor passes 0, so the plain
     * item model renders flat until the override list makes a variant.
     */
    private final int itemMount;
    /**
     * Rebuilt quad lists per MountKey, guarded by synchronizing on the cache itself together with
     * cacheGeneration.
     */
    private final BoundedRenderCache<MountKey, List<BakedQuad>> cache =
            new BoundedRenderCache<MountKey, List<BakedQuad>>(8, 512L * 1024L);
    /**
     * ItemVariantModels generation the cache contents belong to; a keyed lookup under another
     * generation empties the cache first.
     */
    private long cacheGeneration = -1L;

    /**
     * Resolves item variants: the stack's mount settings pick, or create and retain, a
     * SignalControlModel carrying that packed mount.
     */
    private final ItemOverrideList overrides = new ItemOverrideList(Collections.emptyList()) {
        @Override
        public IBakedModel handleItemState(IBakedModel original, ItemStack stack,
                World world, EntityLivingBase entity) {
            NBTTagCompound root = stack.func_179543_a("RedstoneChannelSettings");
            // Stacks without the settings compound keep the flat model.
            if (root == null) return original;
            int height = root.func_74762_e("BaseHeight");
            int tilt = SignalControlMount.readTilt(root);
            int direction = root.func_74762_e("TiltDirection");
            // && binds before ||, so this reads (height 0 and tilt 0) or a combination
            // SignalControlMount rejects; both keep the original model.
            if (height == 0 && tilt == 0 || !SignalControlMount.valid(height, tilt, direction)) {
                return original;
            }
            // Packed the way the quad method decodes it: height 2, tilt 1, direction 3 gives 2 + 4
            // × (1 + 12) = 54, and 54 % 4 = 2, 54 / 4 % 4 = 1, 54 / 16 = 3.
            int mount = height + 4 * (tilt + 4 * direction);
            // Keyed by this outer model and the mount, so later lookups for the same pair can
            // reuse the variant.
            ItemVariantModels.Key key = new ItemVariantModels.Key(SignalControlModel.this,
                    null, null, 0, 0, mount);
            IBakedModel retained = ItemVariantModels.find(key);
            if (retained != null) return retained;
            // The variant wraps the same base rather than this model and is registered with the
            // base's camera transforms.
            return ItemVariantModels.retain(key,
                    new SignalControlModel(base, block, mount),
                    base.func_177552_f(), true);
        }
    };

    /**
     * Flat entry point (mount 0) for block and plain item rendering.
     */
    public SignalControlModel(IBakedModel base, BlockSignalControl block) {
        this(base, block, 0);
    }

    private SignalControlModel(IBakedModel base, BlockSignalControl block, int itemMount) {
        this.base = base;
        this.block = block;
        this.itemMount = itemMount;
    }

    /**
     * Gives package code the unwrapped model.
     */
    IBakedModel itemBase() {
        return base;
    }

    /**
     * All quads, including those the base lists under a face, come back under the null side; each
     * face side gets an empty list.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long seed) {
        IExtendedBlockState extended = state instanceof IExtendedBlockState ? (IExtendedBlockState) state : null;
        Integer worldMount = extended != null && extended.getUnlistedNames().contains(BlockSignalControl.MOUNT)
                ? (Integer)extended.getValue(BlockSignalControl.MOUNT) : null;
        // A missing MOUNT property falls back to the item's mount.
        int mount = worldMount == null ? itemMount : worldMount;
        // Height and tilt both zero: base quads are returned untouched whatever the direction bits
        // hold.
        if (mount % 16 == 0) return base.func_188616_a(state, side, seed);

        // Item rendering passes a null state, so a default pose is built: facing UP for blocks
        // with a selectable type, otherwise NORTH.
        IBlockState pose = state == null
                ? block.func_176223_P().func_177226_a(BlockVandorSwitch.FACING,
                block.hasSelectableType() ? EnumFacing.UP : EnumFacing.NORTH) : state;
        if (side != null) return Collections.emptyList();
        // Cacheable only when the state is not extended or its sole unlisted property is MOUNT,
        // since other unlisted values are not part of MountKey.
        boolean fullExtendedState = extended == null || extended.getUnlistedNames().size() == 1
                && extended.getUnlistedNames().contains(BlockSignalControl.MOUNT);
        // Item rendering (null state) and non-native base models bypass the cache.
        MountKey key = state != null && fullExtendedState && ItemVariantModels.nativeModel(base)
                ? new MountKey(state, mount, seed) : null;
        // Read before building so a generation change during the build can be caught before
        // storing.
        long generation = ItemVariantModels.currentGeneration();
        if (key != null) synchronized (cache) {
            if (cacheGeneration != generation) {
                cache.clear();
                cacheGeneration = generation;
            }
            List<BakedQuad> cached = cache.get(key);
            if (cached != null) return cached;
        }

        // Cleared if any source quad is not static; such results are returned but never cached.
        boolean staticInput = true;
        // Decodes the mount: mount % 4 is height, mount / 4 % 4 tilt, mount / 16 direction.
        SignalControlMount transform = new SignalControlMount(
                (EnumFacing)pose.func_177229_b(BlockVandorSwitch.FACING),
                ((Integer)pose.func_177229_b(BlockVandorSwitch.ROTATION)).intValue(),
                mount % 4, mount / 4 % 4, mount / 16, block.supportBounds(pose));
        ArrayList<BakedQuad> quads = new ArrayList<BakedQuad>();
        for (EnumFacing face : new EnumFacing[]{null, EnumFacing.UP, EnumFacing.DOWN,
                EnumFacing.NORTH, EnumFacing.SOUTH, EnumFacing.EAST, EnumFacing.WEST}) {
            for (BakedQuad source : base.func_188616_a(state, face, seed)) {
                staticInput &= ItemVariantModels.staticQuad(source);
                int[] data = source.func_178209_a();
                // Each quad holds four equal-sized vertices whose first three ints are the
                // position floats.
                int stride = data.length / 4;
                Vec3d[] vertices = new Vec3d[4];
                boolean bottom = true;
                for (int vertex = 0; vertex < 4; vertex++) {
                    int offset = vertex * stride;
                    Vec3d original = new Vec3d(Float.intBitsToFloat(data[offset]),
                            Float.intBitsToFloat(data[offset + 1]),
                            Float.intBitsToFloat(data[offset + 2]));
                    // A quad counts as a bottom face only if all four corners sit at depth zero
                    // before transforming.
                    bottom &= Math.abs(transform.depth(original)) < 1.0e-7;
                    vertices[vertex] = transform.transform(original);
                }
                // Bottom faces become five quads: the projected copy plus one wall per edge
                // joining edge i→i+1 of the transformed face to the same edge of the projection.
                if (bottom && mount % 16 > 0) {
                    Vec3d[] top = new Vec3d[4];
                    for (int vertex = 0; vertex < 4; vertex++) {
                        top[vertex] = transform.project(vertices[vertex]);
                    }
                    addQuad(quads, source, top);
                    for (int side2 = 0; side2 < 4; side2++) {
                        // Wraps 3 back to 0 so the last wall closes the loop.
                        int next = (side2 + 1) % 4;
                        addQuad(quads, source, new Vec3d[]{vertices[side2], vertices[next],
                                top[next], top[side2]});
                    }
                } else {
                    addQuad(quads, source, vertices);
                }
            }
        }
        // Unmodifiable because the same list may be handed out again from the cache.
        List<BakedQuad> result = Collections.unmodifiableList(quads);
        // Stored only from static inputs and only if the generation did not move during the build.
        if (key != null && staticInput && generation == ItemVariantModels.currentGeneration())
            synchronized (cache) {
                // Rechecked under the lock because another thread may already have cleared the
                // cache for a newer generation.
                if (cacheGeneration == generation)
                    cache.put(key, result, 128L + ItemVariantModels.quadBytes(result));
            }
        return result;
    }

    /**
     * Appends a copy of source with new positions and a recomputed normal, keeping the source's
     * other attributes; quads with no usable normal are dropped.
     */
    static void addQuad(List<BakedQuad> out, BakedQuad source, Vec3d[] vertices) {
        // The quad may be non-planar or concave; use the normal of its first
        // non-degenerate corner triangle.
        Vec3d normal = Vec3d.field_186680_a;
        // Tries triangle (0,1,2), then (0,2,3), stopping at the first with a non-negligible cross
        // product.
        for (int i = 1; i < 3 && normal.func_189985_c() < 1.0e-14; i++) {
            normal = vertices[i].func_178788_d(vertices[0])
                    .func_72431_c(vertices[i + 1].func_178788_d(vertices[0]));
        }
        if (normal.func_189985_c() < 1.0e-14) return;
        normal = normal.func_72432_b();
        // Cloned so the source quad's vertex data stays unchanged.
        int[] data = source.func_178209_a().clone();
        int stride = data.length / 4;
        // Each component is scaled by 127, rounded and masked to a byte, x lowest: a normal of (0,
        // -1, 0) packs to 0x008100, since -127 & 255 = 0x81.
        int packed = (int)Math.round(normal.field_72450_a * 127.0) & 255
                | ((int)Math.round(normal.field_72448_b * 127.0) & 255) << 8
                | ((int)Math.round(normal.field_72449_c * 127.0) & 255) << 16;
        for (int vertex = 0; vertex < 4; vertex++) {
            int offset = vertex * stride;
            data[offset] = Float.floatToRawIntBits((float)vertices[vertex].field_72450_a);
            data[offset + 1] = Float.floatToRawIntBits((float)vertices[vertex].field_72448_b);
            data[offset + 2] = Float.floatToRawIntBits((float)vertices[vertex].field_72449_c);
            // Normals are patched only when the vertex format stores them.
            if (source.getFormat().func_177350_b()) {
                int normalOffset = source.getFormat().func_177342_c();
                for (int component = 0; component < 3; component++) {
                    // The code treats elementIndex as a byte index within the vertex: with a
                    // normal offset of 24, x lands in int 6 at shift 0 and z in int 6 at shift 16.
                    int elementIndex = normalOffset + component;
                    int word = offset + elementIndex / 4;
                    int shift = elementIndex % 4 * Byte.SIZE;
                    // Only the target byte is replaced; the rest of the word is kept.
                    data[word] = data[word] & ~(255 << shift)
                            | (packed >> component * Byte.SIZE & 255) << shift;
                }
            }
        }
        out.add(new BakedQuad(data, source.func_178211_c(),
                EnumFacing.func_176737_a((float)normal.field_72450_a,
                        (float)normal.field_72448_b, (float)normal.field_72449_c),
                source.func_187508_a(), source.shouldApplyDiffuseLighting(),
                source.getFormat()));
    }

    /**
     * Cache key for one rebuilt list: block identity, the full property map, packed mount and
     * seed.
     */
    private static final class MountKey {
        final Block block;
        final Map<IProperty<?>, Comparable<?>> properties;
        final int mount;
        final long seed;

        MountKey(IBlockState state, int mount, long seed) {
            this.block = state.func_177230_c();
            this.properties = state.func_177228_b();
            this.mount = mount;
            this.seed = seed;
        }

        @Override
        public int hashCode() {
            // Identity hash matches the == block comparison in equals.
            int hash = System.identityHashCode(block);
            hash = 31 * hash + properties.hashCode();
            hash = 31 * hash + mount;
            // Folds the seed's high and low 32 bits together.
            return 31 * hash + (int)(seed ^ (seed >>> 32));
        }

        @Override
        public boolean equals(Object other) {
            if (! (other instanceof MountKey)) return false;
            MountKey key = (MountKey)other;
            return block == key.block && mount == key.mount && seed == key.seed
                    && properties.equals(key.properties);
        }
    }

    @Override
    public boolean func_177555_b() {
        return base.func_177555_b();
    }

    @Override
    public boolean func_177556_c() {
        return base.func_177556_c();
    }

    @Override
    public boolean func_188618_c() {
        return false;
    }

    @Override
    public TextureAtlasSprite func_177554_e() {
        return base.func_177554_e();
    }

    /**
     * Flat item mounts keep the base transforms; mounted variants get them fitted by
     * ControlItemPadding.
     */
    @Override
    public ItemCameraTransforms func_177552_f() {
        ItemCameraTransforms base = this.base.func_177552_f();
        return itemMount % 16 == 0 ? base : ControlItemPadding.fit(this, base);
    }

    @Override
    public ItemOverrideList func_188617_f() {
        return overrides;
    }
}
