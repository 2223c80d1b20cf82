/*
 * Runs a tick-driven check, kept in static fields, of how glass panels react when the owner of a
 * panel is removed or replaced. Each call to tick moves a stage machine forward one step. Stage 0
 * builds two joined panels, at POS and at POS.func_177974_f(), inside lambdas handed to the
 * server. Stage 1 waits for the client to see them and keeps the first tile as `stale`. Stages 2
 * to 5 turn POS into air, then stone, then a fresh panel, and run delayed against the old tile
 * after each change. need throws with the stage and tick, and tick returns true once, after the
 * final wait.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

final class GlassStaleOwnerLiveChecks {
    private static final BlockPos POS = new BlockPos(1280, 150, 128);
    /**
     * Current stage, 0 through 5; any other value falls through to the final wait at the end of
     * tick.
     */
    private static int stage;
    private static int ticks;
    /**
     * Tick count when a timed wait began; stages 2 and 6 compare ticks against it.
     */
    private static int wait;
    private static int checks;
    private static TileEntityProgrammableGlass stale;

    private static void need(boolean ok, String why) {
        // Counts passing checks too, so the PASS line reports every assertion made, including each
        // frame() lookup.
        checks++;
        if (!ok) throw new IllegalStateException("glass-stale-owner stage=" + stage
                + " tick=" + ticks + ": " + why);
    }

    private static BlockProgrammableGlass block() {
        // Returns the first glass block registered in ModBlocks.BLOCKS and throws if there is
        // none.
        for (Block value : ModBlocks.BLOCKS) if (value instanceof BlockProgrammableGlass)
            return (BlockProgrammableGlass) value;
        throw new IllegalStateException("Missing native Glass");
    }

    private static int frame() {
        int frame = ScreenHousingTextures.screenIndex(
                "frames/frames-screen-full/frame_bolted_1254");
        // frame is called again on every stage 1 and stage 5 poll, so this assertion also guards
        // the value that the client state is compared against.
        need(frame >= 0 && FrameAppearance.valid(frame), "authored valid frame fixture");
        return frame;
    }

    private static void place(WorldServer world, BlockPos pos) {
        world.func_180501_a(pos, block().func_176223_P(), 3);
        TileEntityProgrammableGlass tile =
                (TileEntityProgrammableGlass) world.func_175625_s(pos);
        tile.setJoin(true);
        tile.setAppearance(tile.getTint(), true);
        tile.frameAppearance.front = frame();
        tile.frameAppearance.tile = false;
        tile.func_70296_d();
        world.func_184138_a(pos, world.func_180495_p(pos), world.func_180495_p(pos), 3);
    }

    private static TileEntityProgrammableGlass tile(Minecraft mc, BlockPos pos) {
        // Returns null for a missing tile or a tile of another type, so callers can simply poll
        // until it appears.
        TileEntity value = mc.field_71441_e.func_175625_s(pos);
        return value instanceof TileEntityProgrammableGlass
                ? (TileEntityProgrammableGlass) value : null;
    }

    private static void delayed(Minecraft mc) {
        stale.func_145829_t();
        // Material and mesh caches are cleared first, so the mask below is recomputed from the
        // stale tile rather than read from a cache.
        GlassMaterials.changed();
        GlassFrameMesh.clear();
        // 15 means all four low mask bits are set, the value the message ties to an owner that
        // cannot read a panel facing.
        need(GlassSurfaceGroups.frameMask(stale) == 15,
                "removed/replaced owner cannot read a panel facing or cache a replacement contour");
        GlassFrameMesh.get(stale);
        // The stale tile also goes through mesh building, an opaque pass with a null argument and
        // a terrain flush, and must come out holding no terrain admission.
        ProgrammableGlassPasses.emptyOpaquePass(stale, null);
        GlassPaneTerrain.flush();
        stale.func_145843_s();
        need(!GlassPaneTerrain.rendered(stale), "removed owner retains no terrain admission");
    }

    static boolean tick(Minecraft mc) throws Exception {
        // Hard limit: the whole run fails after 899 ticks, whatever stage it reached.
        need(++ticks < 900, "bounded actual client lifecycle");
        mc.func_147108_a(null);
        mc.field_71474_y.field_82881_y = false;
        // The first 80 ticks are skipped before the world is touched.
        if (stage == 0 && ticks < 80) return false;
        if (stage == 0) {
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP actor =
                        (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v()
                                .get(0);
                world.func_175726_f(POS);
                world.func_175698_g(POS);
                world.func_175698_g(POS.func_177974_f());
                place(world, POS);
                place(world, POS.func_177974_f());
                actor.func_71033_a(GameType.CREATIVE);
                actor.field_71075_bZ.field_75100_b = true;
                actor.func_71016_p();
                actor.field_71135_a.func_147364_a(POS.func_177958_n() + 0.5, POS.func_177956_o(),
                        POS.func_177952_p() - 4, 0, 0);
            }).get();
            stage = 1;
            return false;
        }
        if (stage == 1) {
            TileEntityProgrammableGlass current = tile(mc, POS);
            TileEntityProgrammableGlass next = tile(mc, POS.func_177974_f());
            need(ticks < 400, "client panel setup state="
                    + mc.field_71441_e.func_180495_p(POS) + " tile=" + current + " front="
                    + (current == null ? -99 : current.frameAppearance.front)
                    + " expected=" + frame() + " position="
                    + mc.field_71439_g.func_174791_d());
            // Keeps polling until both tiles exist, the front frame matches, join is set, and
            // func_70092_e from the player to the spot set in stage 0 is at most 1.
            if (current == null || next == null ||
                    current.frameAppearance.front != frame() || !current.isJoin() ||
                    mc.field_71439_g.func_70092_e(POS.func_177958_n() + 0.5,
                            POS.func_177956_o(), POS.func_177952_p() - 4) > 1) return false;
            stale = current;
            // Bit 2 clear means the joined panel shows no contour on the shared side; it is
            // checked before the mesh is warmed and the 15-tick wait starts.
            need((GlassSurfaceGroups.frameMask(current) & 2) == 0, "actual joined contour warmed");
            GlassFrameMesh.get(current); wait = ticks; stage = 2; return false;
        }
        if (stage == 2) {
            if (ticks - wait < 15) return false;
            mc.func_71401_C().func_152344_a(() ->
                    mc.func_71401_C().func_71218_a(0).func_175698_g(POS)).get();
            stage = 3; return false;
        }
        if (stage == 3) {
            // Waits until the client shows POS empty, with no tile entity.
            if (!mc.field_71441_e.func_175623_d(POS) ||
                    mc.field_71441_e.func_175625_s(POS) != null) return false;
            delayed(mc);
            TileEntityProgrammableGlass next = tile(mc, POS.func_177974_f());
            // With POS gone, the neighbour must set bit 1, exposing the edge it shared with the
            // removed panel.
            need(next != null && (GlassSurfaceGroups.frameMask(next) & 1) != 0,
                    "surviving neighbour exposes removed edge");
            mc.func_71401_C().func_152344_a(() ->
                    mc.func_71401_C().func_71218_a(0).func_180501_a(POS,
                            Blocks.field_150348_b.func_176223_P(), 3)).get();
            stage = 4; return false;
        }
        if (stage == 4) {
            if (mc.field_71441_e.func_180495_p(POS).func_177230_c() != Blocks.field_150348_b)
                return false;
            delayed(mc);
            mc.func_71401_C().func_152344_a(() -> place(mc.func_71401_C().func_71218_a(0), POS)).get();
            stage = 5; return false;
        }
        if (stage == 5) {
            TileEntityProgrammableGlass replacement = tile(mc, POS);
            // The replacement has to be a new tile object with the expected frame; the stale
            // instance itself does not count.
            if (replacement == null || replacement == stale ||
                    replacement.frameAppearance.front != frame()) return false;
            delayed(mc);
            // Querying the stale owner in delayed must not change the contour computed for the new
            // owner at the same position.
            need((GlassSurfaceGroups.frameMask(replacement) & 2) == 0,
                    "replacement owner retains correct contour after stale query");
            GlassFrameChunks.reload(); GlassPaneTerrain.flush(); wait = ticks; stage = 6; return false;
        }
        // Stage 6: waits 30 ticks after frame chunks were reloaded, then checks that both panels
        // are still present.
        if (ticks - wait < 30) return false;
        need(tile(mc, POS) != null && tile(mc, POS.func_177974_f()) != null,
                "replacement remains installed after pending frame refresh");
        System.out.println("[evmevel][reprolab] glass-stale-owner PASS checks=" + checks +
                " actualJoinedGlass/AIR/STONE/replacement/delayedCallback/frameRefresh");
        System.out.println("[evmevel][reprolab] utility26-focused PASS glass-stale-owner");
        return true;
    }

    private GlassStaleOwnerLiveChecks() {
    }
}
