/*
 * Drives a staged client-side scenario for fixed canopy glass chunk meshes. Each call counts as
 * one tick, runs at most one stage, and returns true only when the scenario passes. Stage 0 builds
 * two adjacent canopies on the integrated server. Later stages wait for the client tile's mesh to
 * reflect each server edit: a join, a removal, an opaque neighbour with a tint change, a forced
 * reload, and a solid side contact. The stage, tick counters and the stage-1 mesh live in static
 * fields. The caller must keep calling until true; any failed check throws IllegalStateException.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityCanopy;

import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

final class FixedCanopyChunkChecks {
    private static final BlockPos POS = new BlockPos(320, 90, 320);
    /**
     * Current step, 0 to 4; require puts it in every failure message.
     */
    private static int stage;
    /**
     * Counts every call across all stages and is never reset, so the whole scenario must finish
     * within 499 calls.
     */
    private static int ticks;
    /**
     * Advances only on stage-4 calls where every readiness condition already holds, and is never
     * reset.
     */
    private static int captureWait;
    /**
     * The stage-1 mesh object, kept so stage 2 can wait by identity until a different mesh has
     * been assigned.
     */
    private static Object joined;

    /**
     * Also runs inside scheduled server tasks; a failure there reaches the client thread as an
     * ExecutionException from the future's get.
     */
    private static void require(boolean value, String reason) {
        if (!value) throw new IllegalStateException("fixed canopy chunks stage=" + stage + ": " + reason);
    }

    static boolean tick(Minecraft mc, File output) throws Exception {
        ticks++;
        // Every 100th call logs the client block state, tile, mesh, mask and player position, to
        // help diagnose a timeout.
        if (ticks % 100 == 0) {
            TileEntityCanopy seen = TileEntityCanopy.at(mc.field_71441_e, POS);
            System.out.println("[evmevel] chunk fixture stage=" + stage + " client=" + mc.field_71441_e.func_180495_p(POS)
                    + " tile=" + seen + " mesh=" + (seen == null ? null : seen.chunkMesh) + " mask=" + (seen == null ? -1 : seen.mask())
                    + " player=" + mc.field_71439_g.func_180425_c());
        }
        // On the 500th call this throws, whichever stage is still waiting.
        require(ticks < 500, "packet/mesh timeout");
        if (stage == 0) {
            // The held-item checks run first, synchronously, before any world is built.
            CanopyHeldItemChecks.run(mc, output);
            mc.field_71474_y.field_82881_y = false;
            mc.field_71439_g.func_71053_j();
            // The task runs on the server thread, and get blocks the client until it finishes, so
            // the fixture exists before stage becomes 1.
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                player.func_71033_a(GameType.CREATIVE);
                player.field_71075_bZ.field_75100_b = true;
                player.func_71016_p();
                // Moves the player to half a block into x, 2 above and 4 south of POS, facing back
                // toward it.
                player.field_71135_a.func_147364_a(POS.func_177958_n() + 0.5, POS.func_177956_o() + 2, POS.func_177952_p() + 4, 180f, 20f);
                WorldServer world = player.func_71121_q();
                // Clears a 6x4x6 box from POS+(-2,-1,-3) to POS+(3,2,2), so earlier runs leave
                // nothing behind.
                for (BlockPos pos : BlockPos.func_177980_a(POS.func_177982_a(-2, -1, -3), POS.func_177982_a(3, 2, 2))) {
                    world.func_175698_g(pos);
                }
                Block block = Block.func_149684_b("evmevel:regular_canopy_glass");
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block, 4));
                // Place one canopy facing south and a second one east of it facing west
                for (BlockPos pos : new BlockPos[] { POS, POS.func_177974_f() }) {
                    // A stone block goes under each target so the glass can be placed by using the
                    // item on the top face of the block below.
                    world.func_180501_a(pos.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
                    player.field_70177_z = pos.equals(POS) ? 0f : 90f;
                    // Placement goes through the item's own use path, hitting the top centre at
                    // (0.5, 1, 0.5), so it must report SUCCESS.
                    require(player.func_184614_ca().func_179546_a(
                        player, world, pos.func_177977_b(), EnumHand.MAIN_HAND, EnumFacing.UP,
                        0.5f, 1f, 0.5f) == EnumActionResult.SUCCESS, "ordinary fixed glass placement");
                }
                player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            }).get();
            stage = 1;
            return false;
        }
        // From stage 1 on, each call waits while the client tile is missing or its chunkMesh is
        // not yet a FixedCanopyModel.Mesh.
        TileEntityCanopy tile = TileEntityCanopy.at(mc.field_71441_e, POS);
        if (tile == null || !(tile.chunkMesh instanceof FixedCanopyModel.Mesh)) return false;
        if (stage == 1) {
            // Waits until mask() is non-zero, which needs the east neighbour to have reached the
            // client.
            if (tile.mask() == 0) return false;
            // The tile must render through chunk layers only, not through its special renderer in
            // either pass.
            require(!tile.shouldRenderInPass(0) && !tile.shouldRenderInPass(1), "native glass still submits TESR");
            FixedCanopyModel.Mesh mesh = (FixedCanopyModel.Mesh)tile.chunkMesh;
            // Passes when either layer is non-empty; it fails only when both lists are empty.
            require(!mesh.solid.isEmpty() && !mesh.glass.isEmpty(), "both chunk layers missing");
            joined = mesh;

            // Removes the east canopy in the dimension 0 server world, and blocks until that is
            // done.
            mc.func_71401_C().func_152344_a(
                () -> mc.func_71401_C().func_71218_a(0).func_175698_g(POS.func_177974_f())).get();
            stage = 2;
            return false;
        }
        if (stage == 2) {
            // Both the mask clearing and a new mesh object are required, so the check cannot read
            // the stale joined mesh.
            if (tile.mask() != 0 || tile.chunkMesh == joined) return false;
            require(((FixedCanopyModel.Mesh)tile.chunkMesh).matches(tile, OpenGlHelper.func_148822_b()),
                "stale disconnected mesh");
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                TileEntityCanopy server = TileEntityCanopy.at(world, POS);
                require(server != null, "server canopy missing state=" + world.func_180495_p(POS)
                    + " raw=" + world.func_175625_s(POS));
                // Places stone north of POS and changes tint and shade, then syncs to the client;
                // stage 3 checks that both changes arrive.
                world.func_180501_a(POS.func_177978_c(), Blocks.field_150348_b.func_176223_P(), 3);
                server.large.tint = 3;
                server.large.shade = 12;
                server.sync();
            }).get();
            stage = 3;
            return false;
        }
        if (stage == 3) {
            if (mc.field_71441_e.func_180495_p(POS.func_177978_c()).func_177230_c() != Blocks.field_150348_b) return false;
            // Waits until the synced tint has arrived and the mesh matches the tile's current
            // inputs.
            if (tile.large.tint != 3 || !((FixedCanopyModel.Mesh)tile.chunkMesh).matches(
                    tile, OpenGlHelper.func_148822_b())) return false;
            require(((FixedCanopyModel.Mesh)tile.chunkMesh).glass.isEmpty(), "opaque edit retained translucent layer");
            Object before = tile.chunkMesh;
            // reload drops the cache and every tracked mesh, and flush rebuilds them immediately,
            // so the new mesh must be a different object.
            FixedCanopyChunks.reload();
            FixedCanopyChunks.flush();
            require(tile.chunkMesh != null && tile.chunkMesh != before, "reload retained old atlas mesh");
            CanopySurfaceRuntimeChecks.fixedSideContacts();
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                WorldServer world = player.func_71121_q();
                // Moves the stone from north to east of POS and restores tint 1 and shade 0, which
                // sets up the side-contact scene.
                world.func_175698_g(POS.func_177978_c());
                world.func_180501_a(POS.func_177974_f(), Blocks.field_150348_b.func_176223_P(), 3);
                TileEntityCanopy server = TileEntityCanopy.at(world, POS);
                server.large.tint = 1;
                server.large.shade = 0;
                server.sync();
                // Moves the player to a fixed viewpoint; stage 4 waits until the client player is
                // within 0.05 squared distance of it.
                player.field_71135_a.func_147364_a(
                    POS.func_177958_n() - 1.6, POS.func_177956_o() - 0.2, POS.func_177952_p() + 2.6, -135f, 22f);
            }).get();
            stage = 4;
            return false;
        }
        if (stage == 4) {
            // Every condition must hold on the same call; otherwise the call returns without
            // advancing captureWait.
            if (mc.field_71441_e.func_180495_p(POS.func_177974_f()).func_177230_c() != Blocks.field_150348_b ||
                tile.large.tint != 1 || tile.large.shade != 0 ||
                !((FixedCanopyModel.Mesh)tile.chunkMesh).matches(tile, OpenGlHelper.func_148822_b()) ||
                mc.field_71439_g.func_70092_e(POS.func_177958_n() - 1.6, POS.func_177956_o() - 0.2, POS.func_177952_p() + 2.6) > 0.05) return false;
            // Give the renderer a few frames to settle before the screenshot
            if (++captureWait < 30) return false;
            // Saves the framebuffer at the window size as a PNG in output.
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a()), "png", new File(output, "canopy-solid-side-contact.png"));
            // Runs the glass cost checks last, after the screenshot, and only then reports PASS.
            CanopyGlassCostChecks.run(mc, output);
            System.out.println("[evmevel][reprolab] fixed-canopy-chunk PASS native packets logical joins "
                + "removal shade opacity reload two layers no TESR preserved carried benchmark");
            return true;
        }
        // Reached only once stage is above 4.
        return false;
    }

    private FixedCanopyChunkChecks() {}
}
