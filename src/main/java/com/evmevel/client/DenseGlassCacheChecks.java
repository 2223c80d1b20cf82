/*
 * Runs a staged, tick-by-tick check of the glass mesh caches in an integrated-server session.
 * Stage 0 runs on the server thread: it places 512 blocks of each of three glass types on a
 * 3-block grid and teleports a flying player near them. Stage 1 waits until the client world holds
 * a tile entity at every placed position, then measures each type through mesh(). The measurements
 * are unique mesh instances, retained bytes, and thread allocation during warm lookups and during
 * vertex emission. When the shared-cache environment switch is "true", it also checks local
 * invalidation reuse and byte bounds, and that a resource reload empties both caches.
 */
package com.evmevel.client;

import com.sun.management.ThreadMXBean;
import com.evmevel.surface.WindowOutline;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/**
 * Live checks for the glass mesh caches over 512 densely placed owners of each glass type.
 */
public final class DenseGlassCacheChecks {
    /**
     * The index into this array is the "role" used throughout: role 0 goes through GlassFrameMesh,
     * roles 1 and 2 go through DiagonalWallMeshCache, and role 2 also passes a porthole slice.
     */
    private static final String[] IDS = {
            "programmable_glass", "programmable_diagonal_glass", "programmable_diagonal_porthole"};
    private static final BlockPos BASE = new BlockPos(6144, 180, 6144);
    /**
     * Filled on the server thread in stage 0 and read by the client thread afterwards; the
     * blocking get() on the scheduled task finishes the fill before stage 1 starts.
     */
    private static final BlockPos[][] POS = new BlockPos[IDS.length][512];
    /**
     * 0 means setup is pending, 1 means waiting for client owners and then measuring, and 2 means
     * finished.
     */
    private static int stage;
    /**
     * Counts ticks after setup; more than 600 fails the run.
     */
    private static int ticks;

    private DenseGlassCacheChecks() {
    }

    /**
     * Returns false while work remains and true once finished, including on every call after stage
     * 2; any failed check or the timeout throws AssertionError.
     */
    public static boolean tick(Minecraft mc, File output) throws Exception {
        if (stage == 0) {
            mc.func_147108_a(null);
            mc.field_71474_y.field_82881_y = false;
            // The task runs on the server thread, and get() blocks the client until every block is
            // placed and the player has moved.
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                for (int role = 0; role < IDS.length; role++) {
                    Block block = Block.field_149771_c.func_82594_a(
                            new ResourceLocation("evmevel", IDS[role]));
                    if (block == null || block == Blocks.field_150350_a) {
                        throw new AssertionError("Missing canonical " + IDS[role]);
                    }
                    for (int i = 0; i < 512; i++) {
                        // The low three bits of i step x, the next three step z and the top three
                        // step y, each by 3 blocks, giving an 8x8x8 cube 22 blocks wide. Role 1 is
                        // shifted 30 blocks in x and role 2 30 blocks in z, so the cubes do not
                        // overlap. Example: i=77 gives x+15, z+3, y+3.
                        BlockPos pos = BASE.func_177982_a((role == 1 ? 30 : 0) + (i & 7) * 3,
                                (i >> 6 & 7) * 3, (role == 2 ? 30 : 0) + (i >> 3 & 7) * 3);
                        POS[role][i] = pos;
                        // Flag 3 notifies neighbours and sends the change to clients.
                        world.func_180501_a(pos, block.func_176223_P(), 3);
                        // mesh() later casts the client-side tile entity at each position, so a
                        // block without one fails here first.
                        if (world.func_175625_s(pos) == null) {
                            throw new AssertionError("Missing real owner " + pos);
                        }
                    }
                }
                // Looks up the server-side player by the client player's UUID.
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al()
                        .func_177451_a(mc.field_71439_g.func_110124_au());
                actor.field_71075_bZ.field_75101_c = true;
                actor.field_71075_bZ.field_75100_b = true;
                // Sends the changed abilities to the client before teleporting the player 24
                // blocks into the grid in x and z, at height 110.
                actor.func_71016_p();
                actor.field_71135_a.func_147364_a(BASE.func_177958_n() + 24, 110D, BASE.func_177952_p() + 24,
                        0F, 0F);
            }).get();
            stage = 1;
            return false;
        }

        if (++ticks > 600) {
            throw new AssertionError("Dense glass client owners not synchronized stage=" + stage
                    + " position=" + mc.field_71439_g.func_174791_d());
        }

        if (stage == 1) {
            // Stays in stage 1 until all 1536 positions have a client tile entity.
            for (BlockPos[] role : POS) {
                for (BlockPos pos : role) {
                    if (mc.field_71441_e.func_175625_s(pos) == null) {
                        return false;
                    }
                }
            }
            // ticks keeps counting from stage 0, so measuring waits at least 40 ticks overall.
            if (ticks < 40) {
                return false;
            }

            // Starts from an empty diagonal cache, so the first pass of measure builds the meshes.
            DiagonalWallMeshCache.clear();
            for (int role = 0; role < IDS.length; role++) {
                measure(mc, role);
            }
            if ("true".equals(System.getenv("VANDOR_DENSE_GLASS_CACHE_SHARED"))) {
                // Runs for the two diagonal roles only.
                for (int role = 1; role < 3; role++) {
                    StaticSurfaceMesh before = mesh(mc, role, 0);
                    BlockPos pos = POS[role][0];
                    // Invalidates a one-block box at the first owner; the rebuilt lookup must
                    // return the very same instance, not just equal geometry.
                    DiagonalWallMeshCache.invalidate(mc.field_71441_e,
                            pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(),
                            pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
                    StaticSurfaceMesh rebuilt = mesh(mc, role, 0);
                    if (!before.sameGeometry(rebuilt) || before != rebuilt) {
                        throw new AssertionError(
                                "Exact local rebuild must reuse surviving shared records " + IDS[role]);
                    }
                }
                long bytes = DiagonalWallMeshCache.retainedBytes(mc.field_71441_e);
                // Bounds are 16 MiB for the world's diagonal cache and 8 MiB for the flat frame
                // cache.
                if (bytes > 16L * 1024L * 1024L || GlassFrameMesh.retainedBytes() > 8L * 1024L * 1024L) {
                    throw new AssertionError("Retained geometry byte bound");
                }
                System.out.println("[evmevel][dense-glass] totalWorldRetainedBytes=" + bytes
                        + " sharedMeshes=" + DiagonalWallMeshCache.sharedCount(mc.field_71441_e));
                // Reloads resources; afterwards both caches must hold nothing and the atlas probe
                // must be empty.
                mc.func_110436_a();
                if (DiagonalWallMeshCache.entryCount(mc.field_71441_e) != 0
                        || GlassFrameMesh.retainedBytes() != 0L
                        || !GlassFrameMesh.probeEmpty()) {
                    throw new AssertionError("Atlas reload must retire all prepared geometry");
                }
                // Measures again after the reload to show the caches rebuild from empty.
                for (int role = 0; role < IDS.length; role++) {
                    measure(mc, role);
                }
            }

            System.out.println("[evmevel][reprolab] utility26-focused PASS dense-glass-cache-only");
            stage = 2;
            return true;
        }
        return true;
    }

    /**
     * Returns the cached mesh for the owner at POS[role][index]. Role 0 casts the owner to
     * TileEntityProgrammableGlass and the other roles cast it to TileEntityAnimatedScreenSelector,
     * so a mismatched owner throws ClassCastException.
     */
    private static StaticSurfaceMesh mesh(Minecraft mc, int role, int index) {
        TileEntity owner = mc.field_71441_e.func_175625_s(POS[role][index]);
        if (role == 0) {
            StaticSurfaceMesh result = GlassFrameMesh.get((TileEntityProgrammableGlass) owner);
            // Every flat lookup must leave the atlas probe empty.
            if (!GlassFrameMesh.probeEmpty()) {
                throw new AssertionError("Flat frame lookup retained atlas probe");
            }
            return result;
        }
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) owner;
        IBlockState state = mc.field_71441_e.func_180495_p(tile.func_174877_v());
        // The same glass sprite is passed for both sprite arguments.
        TextureAtlasSprite sprite = mc.func_147117_R().func_110572_b("minecraft:blocks/glass");
        // Only the porthole role passes a slice of its porthole group; the others pass null.
        WindowOutline.Slice slice = role == 2
                ? TEAnimatedScreenSelector.portholeGroup(tile, state).slice(tile.func_174877_v()) : null;
        return DiagonalWallMeshCache.get(tile, state, sprite, sprite, slice);
    }

    /**
     * Measures one role across all 512 owners and prints the figures. The vertex total from the
     * first pass is later matched against what the buffer reports as emitted.
     */
    private static void measure(Minecraft mc, int role) {
        // Identity set, so two meshes with equal geometry still count as two unless they are one
        // object.
        Set<StaticSurfaceMesh> unique = Collections.newSetFromMap(new IdentityHashMap<>());
        int vertices = 0;
        for (int i = 0; i < 512; i++) {
            StaticSurfaceMesh mesh = mesh(mc, role, i);
            unique.add(mesh);
            vertices += mesh.vertexCount();
        }
        // Sums retained bytes once per distinct instance, so a shared mesh is not counted 512
        // times.
        long retained = 0L;
        for (StaticSurfaceMesh mesh : unique) {
            retained += mesh.cacheRetainedBytes();
        }
        // 8 warm-up passes (4096 lookups) run before allocation is measured.
        for (int pass = 0; pass < 8; pass++) {
            for (int i = 0; i < 512; i++) {
                mesh(mc, role, i);
            }
        }

        // The com.sun.management variant of the bean exposes per-thread allocated byte counters.
        ThreadMXBean bean = (ThreadMXBean) ManagementFactory.getThreadMXBean();
        bean.setThreadAllocatedMemoryEnabled(true);
        long thread = Thread.currentThread().getId();
        long before = bean.getThreadAllocatedBytes(thread);
        // 4 passes of 512 lookups make the 2048 lookups named in the printed label.
        for (int pass = 0; pass < 4; pass++) {
            for (int i = 0; i < 512; i++) {
                mesh(mc, role, i);
            }
        }
        long lookupBytes = bean.getThreadAllocatedBytes(thread) - before;

        // Capacity is 32 bytes per vertex, but at least 2 MiB; for example, 5000 vertices need
        // 160000 bytes, so 2 MiB is used.
        BufferBuilder buffer = new BufferBuilder(Math.max(2 * 1024 * 1024, vertices * 32));
        // Two unmeasured draw passes warm the buffer and the draw paths; mode 7 is quads, and each
        // pass finishes and then resets the buffer.
        for (int pass = 0; pass < 2; pass++) {
            buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
            for (int i = 0; i < 512; i++) {
                mesh(mc, role, i).draw(buffer, 240, 240);
            }
            buffer.func_178977_d();
            buffer.func_178965_a();
        }
        // This measurement covers one pass of lookups plus drawing into the warmed buffer.
        before = bean.getThreadAllocatedBytes(thread);
        buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
        for (int i = 0; i < 512; i++) {
            mesh(mc, role, i).draw(buffer, 240, 240);
        }
        // The vertex count is read before finishing the buffer.
        int emitted = buffer.func_178989_h();
        buffer.func_178977_d();
        long emitBytes = bean.getThreadAllocatedBytes(thread) - before;
        buffer.func_178965_a();
        if (emitted != vertices) {
            throw new AssertionError("Dense emitted vertex mismatch " + IDS[role]);
        }
        System.out.println("[evmevel][dense-glass] role=" + IDS[role]
                + " owners=512 uniqueMeshes=" + unique.size()
                + " retainedBytes=" + retained
                + " warmLookup2048Bytes=" + lookupBytes
                + " emittedVertices=" + emitted
                + " lookupAndEmissionBytes=" + emitBytes);
        // In shared mode, all 512 equivalent owners of one role must resolve to a single mesh
        // instance.
        if ("true".equals(System.getenv("VANDOR_DENSE_GLASS_CACHE_SHARED"))
                && unique.size() != 1) {
            throw new AssertionError(
                    "Equivalent owners must share immutable geometry " + IDS[role]);
        }
    }
}
