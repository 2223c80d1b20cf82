/*
 * Draws a payload of blocks and tile entities carried by an arm, placed by an affine frame sampled
 * from the payload's transform at a given progress. mesh builds one merged vertex buffer per block
 * render layer from the payload cells, along with local bounds, and keeps the result in an
 * access-ordered cache limited by entry count and total bytes. cleanup, clear and the rebuild
 * checks in mesh release buffers whose arm or payload no longer match. render and bounds both
 * sample the transform at the origin and at the three unit points: render multiplies that frame
 * onto the GL matrix, and bounds uses it to map the local box into world space. A mesh too large
 * for the cache is still returned, and its caller deletes it after one use.
 */
package com.evmevel.gear.client;

import com.evmevel.client.BlockMeshVbo;
import com.evmevel.client.SurfaceArmHandoff;
import com.evmevel.client.TurntableRenderState;
import com.evmevel.client.constructors.CoreArmVisualIdentity;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL15;

/**
 * Renders an arm payload at one turntable phase. A bounded GPU cache owns the buffer
 * resources; each draw applies and then restores render state.
 */
final class ArmPayloadRenderer
{
    /**
     * Keys are arms. Access order means each get or put moves an entry to the end, so iteration
     * starts at the least recently used mesh, which the eviction steps in mesh drop first.
     */
    private static final Map<GearTileEntity, Mesh> CACHE =
            new LinkedHashMap<GearTileEntity, Mesh>(16, 0.75F, true);
    /**
     * Byte budget of 32 MiB (33,554,432 bytes) summed over cached meshes; a single mesh above it
     * is built but never cached.
     */
    private static final long MAX_BYTES = 32L * 1024L * 1024L;
    /**
     * Sum of bytes of every mesh currently in CACHE; mesh adds and remove subtracts, so entries
     * must leave the map only through remove or clear.
     */
    private static long cachedBytes;

    /**
     * GPU data for one arm: a vertex buffer per non-empty render layer, a CPU copy of the
     * translucent vertices for resorting, the payload's tile entities and cached bounds.
     */
    private static final class Mesh
    {
        final ArmPayload payload;
        /**
         * A private copy of the block vertex format, so the mesh keeps its layout even if the
         * shared format object is altered; mesh compares the two with equals and rebuilds on
         * mismatch.
         */
        final VertexFormat format = new VertexFormat(DefaultVertexFormats.field_176600_a);
        final Map<BlockRenderLayer, VertexBuffer> buffers =
                new EnumMap<BlockRenderLayer, VertexBuffer>(BlockRenderLayer.class);
        /**
         * Raw translucent vertex state kept on the CPU, so render can re-sort the quads for a new
         * camera position and upload them again.
         */
        BufferBuilder.State translucent;
        /**
         * Payload-space camera positions at the last translucent resort and the last tile sort;
         * both are null until the first render.
         */
        Vec3d sorted;
        Vec3d sortedTiles;
        /**
         * VBO bytes of every layer plus four bytes per int of the translucent state copy.
         */
        long bytes;
        /**
         * True only while the mesh is in CACHE and counted in cachedBytes; callers delete uncached
         * meshes themselves.
         */
        boolean cached;
        AxisAlignedBB localBounds, worldBounds, mechanismBounds;
        /**
         * NaN never equals any progress, so the first bounds call always computes.
         */
        double boundsPhase = Double.NaN;
        int boundsRevision;
        /**
         * Column-major 4x4 transform buffer that render refills and reuses each frame.
         */
        final FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
        final List<TileEntity> tiles = new ArrayList<TileEntity>();

        Mesh(ArmPayload payload)
        {
            this.payload = payload;
        }

        /**
         * Frees each layer's GL buffer and empties the map, so a second call does nothing.
         */
        void delete()
        {
            for (VertexBuffer buffer : buffers.values())
                buffer.func_177362_c();
            buffers.clear();
        }
    }

    /**
     * Frees every cached mesh and resets the byte count to zero.
     */
    static void clear()
    {
        for (Mesh mesh : CACHE.values())
            mesh.delete();
        CACHE.clear();
        cachedBytes = 0L;
    }

    /**
     * Releases the GL data and uncounts the mesh but leaves the map untouched; each caller removes
     * the key itself, either through the map or through an iterator.
     */
    private static void remove(Mesh mesh)
    {
        cachedBytes -= mesh.bytes;
        mesh.cached = false;
        mesh.delete();
    }

    /**
     * Walks the cache with an explicit iterator so entries can be removed mid-walk without a
     * ConcurrentModificationException.
     */
    static void cleanup()
    {
        Iterator<Map.Entry<GearTileEntity, Mesh>> entries = CACHE.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry<GearTileEntity, Mesh> entry = entries.next();
            GearTileEntity arm = entry.getKey();
            // Evict meshes whose tile is invalid, unloaded, replaced or now carries another payload.
            if (arm.func_145837_r()
                    || arm.func_145831_w() == null
                    || arm.func_145831_w().func_175625_s(arm.func_174877_v()) != arm
                    || arm.payload() != entry.getValue().payload)
            {
                remove(entry.getValue());
                entries.remove();
            }
        }
    }

    /**
     * Returns the arm's mesh, building and uploading it when it is absent, when the arm's payload
     * object has changed, or when the shared block format no longer equals the mesh's copy. A
     * cache hit moves the entry to most recently used. A failed build deletes the buffers made so
     * far and rethrows.
     */
    private static Mesh mesh(GearTileEntity arm)
    {
        Mesh mesh = CACHE.get(arm);
        ArmPayload payload = arm.payload();
        if (mesh != null && (mesh.payload != payload
                || !mesh.format.equals(DefaultVertexFormats.field_176600_a)))
        {
            remove(mesh);
            CACHE.remove(arm);
            mesh = null;
        }
        if (mesh != null)
            return mesh;
        // Entry cap: with 128 meshes cached, the least recently used one is dropped before
        // building.
        if (CACHE.size() >= 128)
        {
            Map.Entry<GearTileEntity, Mesh> oldest = CACHE.entrySet().iterator().next();
            remove(oldest.getValue());
            CACHE.remove(oldest.getKey());
        }
        mesh = new Mesh(payload);
        // The payload's world view supplies the block states and tile entities used to render
        // cells in place.
        VehicleWorld view = payload.view(arm);
        mesh.tiles.addAll(view.tiles.values());
        // Tile render boxes count toward the local bounds, so the culling box also covers what
        // tile renderers may draw; boxes that fail finite are skipped.
        for (TileEntity tile : mesh.tiles)
        {
            AxisAlignedBB bounds = tile.getRenderBoundingBox();
            if (finite(bounds))
                mesh.localBounds = mesh.localBounds == null ? bounds : mesh.localBounds.func_111270_a(bounds);
        }
        // Visual identity is bound only for arms in the world the client is currently showing.
        if (arm.func_145831_w() == Minecraft.func_71410_x().field_71441_e)
            CoreArmVisualIdentity.bind(arm, payload, view);
        try
        {
            // Each layer is built separately. The Forge render layer is set so that blocks
            // consulting it emit the right quads, and each cell renders into its own builder
            // before BlockMeshVbo.merge joins the pieces.
            for (BlockRenderLayer layer : BlockRenderLayer.values())
            {
                ForgeHooksClient.setRenderLayer(layer);
                BufferBuilder joined = new BufferBuilder(65536);
                joined.func_181668_a(7, mesh.format);
                List<int[]> components = new ArrayList<int[]>();
                for (VehicleStructure.Cell cell : payload.blocks.cells)
                {
                    // A cell whose block does not render in this layer adds nothing to it.
                    if (!cell.state.func_177230_c().canRenderInLayer(cell.state, layer))
                        continue;
                    BufferBuilder component = new BufferBuilder(4096);
                    component.func_181668_a(7, mesh.format);
                    Minecraft.func_71410_x().func_175602_ab()
                            .func_175018_a(view.func_180495_p(cell.pos), cell.pos, view, component);
                    component.func_178977_d();
                    // Only builders that produced vertices contribute a record array to merge.
                    if (component.func_178989_h() > 0)
                        components.add(component.func_181672_a().func_179013_a());
                }
                BlockMeshVbo.merge(joined, components, mesh.format);
                joined.func_178977_d();
                // A layer with no vertices gets no buffer, so render and verifyNativeRecords find
                // it absent from the map.
                if (joined.func_178989_h() <= 0)
                    continue;
                ByteBuffer data = joined.func_178966_f();
                // Finds the byte offset of the position element within a vertex; if no position
                // element exists, the offset stays at zero.
                int offset = 0;
                for (int i = 0; i < mesh.format.func_177345_h(); ++i)
                    if (mesh.format.func_177348_c(i).func_177375_c() == VertexFormatElement.EnumUsage.POSITION)
                    {
                        offset = mesh.format.func_181720_d(i);
                        break;
                    }
                double lx = Double.POSITIVE_INFINITY, ly = lx, lz = lx, hx = Double.NEGATIVE_INFINITY, hy = hx, hz = hx;
                // Absolute reads leave the buffer position untouched for the upload below.
                for (int v = 0; v < joined.func_178989_h(); ++v)
                {
                    // Vertex v starts at v times the vertex size in bytes, and its three position
                    // floats follow the offset. With a 28-byte vertex and offset 0, vertex 2 reads
                    // floats at bytes 56, 60 and 64.
                    int at = v * mesh.format.func_177338_f() + offset;
                    double px = data.getFloat(at), py = data.getFloat(at + 4), pz = data.getFloat(at + 8);
                    lx = Math.min(lx, px);
                    ly = Math.min(ly, py);
                    lz = Math.min(lz, pz);
                    hx = Math.max(hx, px);
                    hy = Math.max(hy, py);
                    hz = Math.max(hz, pz);
                }
                // Box around every vertex position in payload space; it is unioned into
                // localBounds together with the tile boxes.
                AxisAlignedBB bounds = new AxisAlignedBB(lx, ly, lz, hx, hy, hz);
                if (finite(bounds))
                    mesh.localBounds = mesh.localBounds == null ? bounds : mesh.localBounds.func_111270_a(bounds);
                // Counted before the upload, while remaining still spans all of the vertex data.
                mesh.bytes += data.remaining();
                // The translucent layer also keeps its vertex state for later resorting, charged
                // at four bytes per int.
                if (layer == BlockRenderLayer.TRANSLUCENT)
                {
                    mesh.translucent = joined.func_181672_a();
                    mesh.bytes += mesh.translucent.func_179013_a().length * 4L;
                }
                VertexBuffer buffer = new VertexBuffer(mesh.format);
                buffer.func_181722_a(joined.func_178966_f());
                mesh.buffers.put(layer, buffer);
            }
        }
        catch (RuntimeException | LinkageError failure)
        {
            mesh.delete();
            throw failure;
        }
        finally { ForgeHooksClient.setRenderLayer(null); }
        // Evicts least recently used meshes until the new one fits the budget or the cache is
        // empty.
        while (!CACHE.isEmpty() && cachedBytes + mesh.bytes > MAX_BYTES)
        {
            Map.Entry<GearTileEntity, Mesh> first = CACHE.entrySet().iterator().next();
            remove(first.getValue());
            CACHE.remove(first.getKey());
        }
        // A mesh larger than the whole budget is returned uncached, and cachedBytes stays
        // unchanged.
        if (mesh.bytes <= MAX_BYTES)
        {
            mesh.cached = true;
            cachedBytes += mesh.bytes;
            CACHE.put(arm, mesh);
        }
        return mesh;
    }

    /**
     * Accepts a box only when it exists, all six coordinates are finite and each side spans under
     * one million blocks; an infinite render box, or one 2,000,000 wide, is rejected.
     */
    private static boolean finite(AxisAlignedBB bounds)
    {
        return bounds != null
                && Double.isFinite(bounds.field_72340_a)
                && Double.isFinite(bounds.field_72338_b)
                && Double.isFinite(bounds.field_72339_c)
                && Double.isFinite(bounds.field_72336_d)
                && Double.isFinite(bounds.field_72337_e)
                && Double.isFinite(bounds.field_72334_f)
                && bounds.field_72336_d - bounds.field_72340_a < 1.0E6D
                && bounds.field_72337_e - bounds.field_72338_b < 1.0E6D
                && bounds.field_72334_f - bounds.field_72339_c < 1.0E6D;
    }

    /**
     * Returns the payload's world-space culling box, or the mechanism box when mechanism is true,
     * at the given progress. Without a current mesh or local bounds it falls back to the arm's own
     * render box. Results are reused until progress or the arm's motion revision changes. The
     * cache lookup bumps recency but never builds a mesh.
     */
    static AxisAlignedBB bounds(GearTileEntity arm, double progress, boolean mechanism)
    {
        Mesh mesh = CACHE.get(arm);
        if (mesh == null || mesh.payload != arm.payload() || mesh.localBounds == null)
            return arm.getRenderBoundingBox();
        if (mesh.boundsPhase != progress || mesh.boundsRevision != arm.motionRevision())
        {
            // Each world coordinate is the origin plus, for each local axis, that axis's component
            // times a local coordinate. Taking the min and max of each term over the box's low and
            // high edge gives the extent of the transformed box. Example: axisX (0,0,1) maps local
            // x in [0,3] to a world z contribution of [0,3].
            AxisAlignedBB b = mesh.localBounds;
            Vec3d zero = mesh.payload.transform(arm, progress, 0, 0, 0);
            Vec3d origin = zero.func_178787_e(new Vec3d(arm.func_174877_v()));
            Vec3d axisX = mesh.payload.transform(arm, progress, 1, 0, 0).func_178788_d(zero);
            Vec3d axisY = mesh.payload.transform(arm, progress, 0, 1, 0).func_178788_d(zero);
            Vec3d axisZ = mesh.payload.transform(arm, progress, 0, 0, 1).func_178788_d(zero);
            mesh.worldBounds = new AxisAlignedBB(
                    origin.field_72450_a + Math.min(axisX.field_72450_a * b.field_72340_a, axisX.field_72450_a * b.field_72336_d)
                            + Math.min(axisY.field_72450_a * b.field_72338_b, axisY.field_72450_a * b.field_72337_e)
                            + Math.min(axisZ.field_72450_a * b.field_72339_c, axisZ.field_72450_a * b.field_72334_f),
                    origin.field_72448_b + Math.min(axisX.field_72448_b * b.field_72340_a, axisX.field_72448_b * b.field_72336_d)
                            + Math.min(axisY.field_72448_b * b.field_72338_b, axisY.field_72448_b * b.field_72337_e)
                            + Math.min(axisZ.field_72448_b * b.field_72339_c, axisZ.field_72448_b * b.field_72334_f),
                    origin.field_72449_c + Math.min(axisX.field_72449_c * b.field_72340_a, axisX.field_72449_c * b.field_72336_d)
                            + Math.min(axisY.field_72449_c * b.field_72338_b, axisY.field_72449_c * b.field_72337_e)
                            + Math.min(axisZ.field_72449_c * b.field_72339_c, axisZ.field_72449_c * b.field_72334_f),
                    origin.field_72450_a + Math.max(axisX.field_72450_a * b.field_72340_a, axisX.field_72450_a * b.field_72336_d)
                            + Math.max(axisY.field_72450_a * b.field_72338_b, axisY.field_72450_a * b.field_72337_e)
                            + Math.max(axisZ.field_72450_a * b.field_72339_c, axisZ.field_72450_a * b.field_72334_f),
                    origin.field_72448_b + Math.max(axisX.field_72448_b * b.field_72340_a, axisX.field_72448_b * b.field_72336_d)
                            + Math.max(axisY.field_72448_b * b.field_72338_b, axisY.field_72448_b * b.field_72337_e)
                            + Math.max(axisZ.field_72448_b * b.field_72339_c, axisZ.field_72448_b * b.field_72334_f),
                    origin.field_72449_c + Math.max(axisX.field_72449_c * b.field_72340_a, axisX.field_72449_c * b.field_72336_d)
                            + Math.max(axisY.field_72449_c * b.field_72338_b, axisY.field_72449_c * b.field_72337_e)
                            + Math.max(axisZ.field_72449_c * b.field_72339_c, axisZ.field_72449_c * b.field_72334_f));
            mesh.mechanismBounds = GearGeometry.mechanismBounds(arm, progress);
            mesh.boundsPhase = progress;
            mesh.boundsRevision = arm.motionRevision();
        }
        return mechanism ? mesh.mechanismBounds : mesh.worldBounds;
    }

    /**
     * Fetches or builds the arm's mesh, regenerates each layer's per-cell records exactly as mesh
     * does, and compares them int by int with data read back from the GPU, throwing at the first
     * difference. It also requires a private format copy and both solid and translucent buffers,
     * so a payload with no geometry in either layer fails. An uncached mesh is deleted on exit.
     */
    static void verifyNativeRecords(GearTileEntity arm)
    {
        Mesh mesh = mesh(arm);
        try
        {
            if (mesh.format == DefaultVertexFormats.field_176600_a)
                throw new IllegalStateException("Payload VBO format is mutable global state");
            if (!mesh.buffers.containsKey(BlockRenderLayer.SOLID)
                    || !mesh.buffers.containsKey(BlockRenderLayer.TRANSLUCENT))
                throw new IllegalStateException("Payload render layers were flattened");
            VehicleWorld view = arm.payload().view(arm);
            try
            {
                for (Map.Entry<BlockRenderLayer, VertexBuffer> entry : mesh.buffers.entrySet())
                {
                    ForgeHooksClient.setRenderLayer(entry.getKey());
                    List<int[]> source = new ArrayList<int[]>();
                    int count = 0;
                    for (VehicleStructure.Cell cell : arm.payload().blocks.cells)
                    {
                        if (!cell.state.func_177230_c().canRenderInLayer(cell.state, entry.getKey()))
                            continue;
                        BufferBuilder builder = new BufferBuilder(4096);
                        builder.func_181668_a(7, mesh.format);
                        Minecraft.func_71410_x().func_175602_ab()
                                .func_175018_a(view.func_180495_p(cell.pos), cell.pos, view, builder);
                        builder.func_178977_d();
                        if (builder.func_178989_h() <= 0)
                            continue;
                        int[] raw = builder.func_181672_a().func_179013_a();
                        source.add(raw);
                        count += raw.length;
                    }
                    // Read the uploaded records back from the GPU buffer.
                    ByteBuffer gpu = BufferUtils.createByteBuffer(count * 4);
                    // The buffer is bound as the array buffer for the readback and is unbound in
                    // finally even if the read throws. The read covers exactly count ints, so any
                    // longer buffer is compared only over that prefix.
                    entry.getValue().func_177359_a();
                    try { GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, gpu); }
                    finally { entry.getValue().func_177361_b(); }
                    // at counts ints across all cells in order, so the expected layout is each
                    // cell's records concatenated in cell order.
                    int at = 0;
                    for (int[] component : source)
                        for (int value : component)
                        {
                            if (gpu.getInt(at * 4) != value)
                                throw new IllegalStateException("Payload VBO changed native vertex record at " + at + " in " + entry.getKey());
                            ++at;
                        }
                }
            }
            finally { ForgeHooksClient.setRenderLayer(null); }
        }
        finally
        {
            // Only an uncached mesh is owned here; a cached one stays for render.
            if (!mesh.cached)
                mesh.delete();
        }
    }

    /**
     * Maps a point into the frame by dot products with each axis; this inverts the frame only when
     * the axes are orthonormal, as for a pure rotation.
     */
    private static Vec3d inverse(Vec3d point, Vec3d origin, Vec3d axisX, Vec3d axisY, Vec3d axisZ)
    {
        Vec3d p = point.func_178788_d(origin);
        return new Vec3d(p.func_72430_b(axisX), p.func_72430_b(axisY), p.func_72430_b(axisZ));
    }

    /**
     * Draws the arm's payload at the given progress, where x, y, z is the arm's position relative
     * to the camera. Block layers come from the cached VBOs and tiles come through their special
     * renderers, both under a matrix built from the sampled frame. The dispatcher's world and
     * camera point at the payload during the draw and are restored afterwards, together with the
     * render pass, the render layer and the matrix stack.
     */
    static void render(GearTileEntity arm, double progress, double x, double y, double z, float partial)
    {
        ArmPayload payload = arm.payload();
        if (payload == null)
            return;
        // Drawing goes ahead only when a handoff fallback applies, or when the payload is neither
        // materialized nor carrying an ownership journal.
        boolean coreHandoff = CoreArmHandoff.fallback(arm);
        boolean surfaceHandoff = payload.materialized() && SurfaceArmHandoff.fallback(arm);
        if (payload.materialized() && !surfaceHandoff && !coreHandoff
                || !surfaceHandoff && !coreHandoff && payload.hasOwnershipJournal())
            return;
        // During a surface handoff the arm's own progress replaces the requested one.
        if (surfaceHandoff)
            progress = arm.progress();
        Vec3d origin = payload.transform(arm, progress, 0, 0, 0);
        Vec3d axisX = payload.transform(arm, progress, 1, 0, 0).func_178788_d(origin);
        Vec3d axisY = payload.transform(arm, progress, 0, 1, 0).func_178788_d(origin);
        Vec3d axisZ = payload.transform(arm, progress, 0, 0, 1).func_178788_d(origin);
        TileEntityRendererDispatcher dispatcher = TileEntityRendererDispatcher.field_147556_a;
        double oldX = dispatcher.field_147560_j, oldY = dispatcher.field_147561_k, oldZ = dispatcher.field_147558_l;
        World oldWorld = dispatcher.field_147550_f;
        int oldPass = MinecraftForgeClient.getRenderPass();
        // The camera sits at (-x,-y,-z) relative to the arm; expressing it in payload space lets
        // sorting and tile rendering work in local coordinates.
        Vec3d localCamera = inverse(new Vec3d(-x, -y, -z), origin, axisX, axisY, axisZ);
        Mesh mesh = mesh(arm);
        FloatBuffer matrix = mesh.matrix;
        matrix.clear();
        // Column-major order, as GL expects: the first three columns are the local axes and the
        // fourth is the translation, so a local point p lands at the camera offset plus origin
        // plus the axes weighted by p.
        matrix.put((float) axisX.field_72450_a).put((float) axisX.field_72448_b).put((float) axisX.field_72449_c).put(0)
                .put((float) axisY.field_72450_a).put((float) axisY.field_72448_b).put((float) axisY.field_72449_c).put(0)
                .put((float) axisZ.field_72450_a).put((float) axisZ.field_72448_b).put((float) axisZ.field_72449_c).put(0)
                .put((float) (x + origin.field_72450_a)).put((float) (y + origin.field_72448_b))
                .put((float) (z + origin.field_72449_c)).put(1);
        matrix.flip();
        // Pushed before the try so the pop in finally always has a matching push, even when state
        // setup throws.
        GlStateManager.func_179094_E();
        try (TurntableRenderState state = new TurntableRenderState())
        {
            GlStateManager.func_179110_a(matrix);
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179141_d();
            GlStateManager.func_179092_a(516, 0.1F);
            // Translucent quads are re-sorted and reuploaded only after the camera has moved more
            // than half a block, meaning a squared distance above 0.25, since the last sort.
            if (mesh.translucent != null
                    && (mesh.sorted == null || mesh.sorted.func_72436_e(localCamera) > 0.25D))
            {
                BufferBuilder sorted = new BufferBuilder(4096);
                sorted.func_181668_a(7, mesh.format);
                sorted.func_178993_a(mesh.translucent);
                sorted.func_181674_a((float) localCamera.field_72450_a, (float) localCamera.field_72448_b, (float) localCamera.field_72449_c);
                sorted.func_178977_d();
                mesh.buffers.get(BlockRenderLayer.TRANSLUCENT).func_181722_a(sorted.func_178966_f());
                mesh.sorted = localCamera;
            }
            // Tile renderers read the dispatcher's world and camera, so these are switched to
            // payload space here and restored in finally.
            dispatcher.field_147550_f = payload.view(arm);
            dispatcher.field_147560_j = localCamera.field_72450_a;
            dispatcher.field_147561_k = localCamera.field_72448_b;
            dispatcher.field_147558_l = localCamera.field_72449_c;
            List<TileEntity> tiles = mesh.tiles;
            if (mesh.sortedTiles == null || mesh.sortedTiles.func_72436_e(localCamera) > 0.25D)
            {
                // Sorts tiles by descending squared distance to the camera so the farthest draws
                // first, using the same half-block threshold.
                tiles.sort((t, u) -> Double.compare(
                        u.func_174877_v().func_177954_c(localCamera.field_72450_a, localCamera.field_72448_b, localCamera.field_72449_c),
                        t.func_174877_v().func_177954_c(localCamera.field_72450_a, localCamera.field_72448_b, localCamera.field_72449_c)));
                mesh.sortedTiles = localCamera;
            }
            // Pass 0 draws the non-translucent layers with blending off and depth writes on. Pass
            // 1 draws the translucent layer with blending on and depth writes off. Tiles follow
            // within each pass.
            for (int pass = 0; pass < 2; ++pass)
            {
                ForgeHooksClient.setRenderPass(pass);
                for (BlockRenderLayer layer : BlockRenderLayer.values())
                {
                    // Skips the translucent layer in pass 0 and every other layer in pass 1; a
                    // surface handoff skips all block layers.
                    if (layer == BlockRenderLayer.TRANSLUCENT != (pass == 1) || surfaceHandoff)
                        continue;
                    VertexBuffer layerBuffer = mesh.buffers.get(layer);
                    if (layerBuffer == null)
                        continue;
                    GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
                    GlStateManager.func_179098_w();
                    Minecraft.func_71410_x().func_110434_K().func_110577_a(TextureMap.field_110575_b);
                    GlStateManager.func_179131_c(1, 1, 1, 1);
                    if (pass == 1)
                    {
                        GlStateManager.func_179147_l();
                        GlStateManager.func_179120_a(770, 771, 1, 0);
                        GlStateManager.func_179132_a(false);
                    }
                    else
                    {
                        GlStateManager.func_179084_k();
                        GlStateManager.func_179132_a(true);
                    }
                    ForgeHooksClient.setRenderLayer(layer);
                    BlockMeshVbo.draw(layerBuffer, mesh.format, layer);
                }
                // Depth writes are turned back on before the tiles draw, since pass 1 turned them
                // off.
                GlStateManager.func_179132_a(true);
                ForgeHooksClient.setRenderLayer(null);
                for (TileEntity tile : tiles)
                {
                    // Tiles that decline this pass are skipped; during a surface handoff only
                    // turntable surface tiles draw.
                    if (!tile.shouldRenderInPass(pass)
                            || surfaceHandoff
                                    && !(tile instanceof TileEntityTurntableSurface))
                        continue;
                    TileEntitySpecialRenderer renderer = dispatcher.func_147547_b(tile);
                    if (renderer == null)
                        continue;
                    BlockPos p = tile.func_174877_v();
                    GlStateManager.func_179094_E();
                    try
                    {
                        // Tile positions are payload-local because the matrix already maps payload
                        // space; each renderer runs inside its own push and pop.
                        renderer.func_192841_a(tile, p.func_177958_n(), p.func_177956_o(), p.func_177952_p(), partial, -1, 1.0F);
                    }
                    finally { GlStateManager.func_179121_F(); }
                }
            }
        }
        finally
        {
            // Restores everything the draw changed; an uncached mesh built for this frame is freed
            // here.
            ForgeHooksClient.setRenderPass(oldPass);
            ForgeHooksClient.setRenderLayer(null);
            dispatcher.field_147550_f = oldWorld;
            dispatcher.field_147560_j = oldX;
            dispatcher.field_147561_k = oldY;
            dispatcher.field_147558_l = oldZ;
            GlStateManager.func_179121_F();
            if (!mesh.cached)
                mesh.delete();
        }
    }
}
