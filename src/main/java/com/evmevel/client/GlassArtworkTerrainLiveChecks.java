/*
 * Drives a bounded client-side check, one tick at a time, for a 3x3 wall of programmable glass
 * panes. Each pane is set up with its own shade, tint, material, join and playback mode. tick
 * moves through numbered stages held in static state. It waits for the integrated server and picks
 * materials with choose, then schedules place on the server and waits for the client to see the
 * same configuration. Next it requires every stationary pane to reach pane terrain while the
 * animated Screen keeps its tile renderer. Finally it saves a screenshot. Each stage has a tick
 * deadline enforced through need, which reports the stage and tick on failure.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.io.File;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/** Verifies per-pane terrain ownership of programmable glass reaches the client. */
final class GlassArtworkTerrainLiveChecks {
    /**
     * Bottom-left pane of the wall. Cell x and y are offsets from this point in the same z plane.
     */
    private static final BlockPos ORIGIN = new BlockPos(1312, 150, 160);
    /**
     * Indices into GlassTextures.IDS. choose confirms they point at "soft_cyan" and
     * "soft_dark_grey" before any pane uses them as a shade.
     */
    private static final int SOFT_CYAN = 1;
    private static final int SOFT_DARK_GREY = 2;

    /**
     * One pane of the fixture: its label, grid offset and the values passed to configure. The
     * client-side tile must show the same values before stage 1 moves on.
     */
    private static final class Cell {
        final String label;
        final int x, y, shade, tint, mode;
        final boolean join, artwork, screen;

        Cell(String label, int x, int y, int shade, int tint, boolean artwork,
             boolean screen, boolean join, int mode) {
            this.label = label;
            this.x = x;
            this.y = y;
            this.shade = shade;
            this.tint = tint;
            this.artwork = artwork;
            this.screen = screen;
            this.join = join;
            this.mode = mode;
        }

        /**
         * A screen pane takes the Screens index that choose picked, and an artwork pane takes the
         * Materials index. Any other pane gets -1, so this is only meaningful after choose has
         * run.
         */
        int material() {
            return screen ? GlassArtworkTerrainLiveChecks.screen
                    : artwork ? GlassArtworkTerrainLiveChecks.artwork : -1;
        }

        /**
         * A tint of 3 is the case stage 2 expects to land in an opaque chunk layer. Every other
         * tint is expected to be non-opaque.
         */
        boolean opaque() {
            return tint == 3;
        }

        /**
         * Only the screen cell with mode 2 counts as animated. It is the one pane exempt from the
         * terrain requirement in stage 2.
         */
        boolean animated() {
            return screen && mode == 2;
        }

        BlockPos pos() {
            return ORIGIN.func_177982_a(x, y, 0);
        }
    }

    /**
     * The wall covers x and y from 0 to 2. The first three cells share one label and join, forming
     * a joined artwork row. Of the nine cells, only "animated-screen" is animated, and only
     * "opaque-stock" and "opaque-artwork" have tint 3.
     */
    private static final Cell[] CELLS = {
        new Cell("artwork-joined", 0, 0, 0, 1, true, false, true, 1),
        new Cell("artwork-joined", 1, 0, 0, 1, true, false, true, 1),
        new Cell("artwork-joined", 2, 0, 0, 1, true, false, true, 1),
        new Cell("animated-screen", 0, 1, 0, 1, false, true, false, 2),
        new Cell("opaque-stock", 1, 1, 0, 3, false, false, false, 1),
        new Cell("soft-cyan-mild", 2, 1, 1, 0, false, false, false, 1),
        new Cell("soft-dark-grey-mild", 0, 2, 2, 0, false, false, false, 1),
        new Cell("opaque-artwork", 1, 2, 0, 3, true, false, false, 1),
        new Cell("soft-cyan-normal", 2, 2, 1, 1, false, false, false, 1)
    };
    /**
     * Shared state for tick. stage selects the current step and ticks counts every call. armed
     * records the tick at which the current stage's deadline started. artwork and screen hold the
     * material indices chosen once, with -1 meaning not yet chosen.
     */
    private static int stage, ticks, armed, artwork = -1, screen = -1;
    /**
     * Set at the end of place, which runs as a task scheduled on the integrated server. It is
     * volatile so that stage 1 on the client sees the write.
     */
    private static volatile boolean placed;

    private static void need(boolean ok, String why) {
        if (!ok) {
            throw new IllegalStateException("glass-artwork-terrain stage=" + stage
                    + " tick=" + ticks + ": " + why);
        }
    }

    /**
     * Accepts only a block whose class is exactly BlockProgrammableGlass, so subclasses are
     * skipped. place calls this once for each cell.
     */
    private static BlockProgrammableGlass block() {
        for (Block block : ModBlocks.BLOCKS) {
            if (block.getClass() == BlockProgrammableGlass.class) {
                return (BlockProgrammableGlass) block;
            }
        }
        throw new IllegalStateException("Missing Programmable Glass");
    }

    /**
     * Returns null both for a missing tile and for a tile of another type. Callers treat null as
     * not ready yet or as a failure.
     */
    private static TileEntityProgrammableGlass tile(Minecraft mc, BlockPos pos) {
        TileEntity entity = mc.field_71441_e.func_175625_s(pos);
        return entity instanceof TileEntityProgrammableGlass ? (TileEntityProgrammableGlass) entity : null;
    }

    private static void choose() {
        need("soft_cyan".equals(GlassTextures.IDS[SOFT_CYAN])
                && "soft_dark_grey".equals(GlassTextures.IDS[SOFT_DARK_GREY]),
                "faint palette fixture indices");
        // Pick the first valid material of each category.
        for (int index = 0; index < 4096 && (artwork < 0 || screen < 0); index++) {
            if (!GlassMaterials.valid(index)) {
                continue;
            }
            String category = ScreenHousingTextures.category(index);
            if (screen < 0 && "Screens".equals(category)) {
                screen = index;
            } else if (artwork < 0 && "Materials".equals(category)) {
                artwork = index;
            }
        }
        // Fails if either category has no valid index below 4096.
        need(artwork >= 0 && screen >= 0,
                "static artwork and Screen materials available artwork="
                        + artwork + " screen=" + screen);
    }

    private static void place(Minecraft mc) {
        WorldServer world = mc.func_71401_C().func_71218_a(0);
        EntityPlayerMP player = (EntityPlayerMP)
                mc.func_71401_C().func_184103_al().func_181057_v().get(0);
        world.func_175726_f(ORIGIN);
        // Clears a 5x5 area from -1 to 3 on both axes. This covers the 3x3 wall plus a one-block
        // border, so neighbouring blocks cannot join with or hide the panes.
        for (int x = -1; x <= 3; x++) {
            for (int y = -1; y <= 3; y++) {
                world.func_175698_g(ORIGIN.func_177982_a(x, y, 0));
            }
        }
        for (Cell cell : CELLS) {
            world.func_180501_a(cell.pos(), block().func_176223_P(), 3);
            TileEntityProgrammableGlass glass = (TileEntityProgrammableGlass) world.func_175625_s(cell.pos());
            // Uses the cell's shade, material, join flag, tint and mode, which are the same values
            // that stage 1 later reads back on the client.
            glass.configure(1, cell.shade, cell.material(), 1, cell.join, cell.tint,
                    false, cell.mode, 1);
        }
        // The player is put in creative mode and made to fly. It is then moved to the point 1.5,
        // 0.5 and -5 from ORIGIN, which is the point stage 1 waits for.
        player.func_71033_a(GameType.CREATIVE);
        player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        player.field_71135_a.func_147364_a(ORIGIN.func_177958_n() + 1.5, ORIGIN.func_177956_o() + 0.5,
                ORIGIN.func_177952_p() - 5.0, 0.0F, 0.0F);
        // Set only after every pane is configured and the player is moved, so stage 1 never sees a
        // half-built wall.
        placed = true;
    }

    /**
     * Advances the check by one step per call and returns true only when stage 3 has saved its
     * screenshot. Every failure throws from need, and any call after 1199 ticks throws the bounded
     * lifecycle error.
     */
    static boolean tick(Minecraft mc) {
        need(++ticks < 1200, "bounded actual client lifecycle");
        // Keep the client on the HUD and unpaused.
        mc.func_147108_a(null);
        mc.field_71474_y.field_82881_y = false;
        if (stage == 0) {
            // Give the integrated server time to start before placing blocks.
            if (ticks < 80) {
                return false;
            }
            choose();
            // Placement is handed to the integrated server as a task. The client only watches for
            // its effects from stage 1 onward.
            mc.func_71401_C().func_152344_a(() -> place(mc));
            stage = 1;
            armed = ticks;
            return false;
        } else if (stage == 1) {
            // Setup has 400 ticks from stage 1 being armed. The failure message shows whether
            // placement ran and where the player stands.
            need(ticks - armed < 400, "client wall setup placed=" + placed
                    + " position=" + mc.field_71439_g.func_174791_d());
            // Waits until placement has finished and the player's distance measure to the viewing
            // point is at most 1.
            if (!placed || mc.field_71439_g.func_70092_e(ORIGIN.func_177958_n() + 1.5,
                    ORIGIN.func_177956_o() + 0.5, ORIGIN.func_177952_p() - 5.0) > 1) {
                return false;
            }
            // Every pane must have been received by the client with matching material, tint, shade
            // and playback mode. Any mismatch just waits for a later tick.
            for (Cell cell : CELLS) {
                TileEntityProgrammableGlass glass = tile(mc, cell.pos());
                if (glass == null || glass.getMaterial() != cell.material()
                        || glass.getTint() != cell.tint || glass.getShade() != cell.shade
                        || glass.glassPlayback.mode() != cell.mode) {
                    return false;
                }
            }
            stage = 2;
            armed = ticks;
            return false;
        } else if (stage == 2) {
            // Wait until every stationary pane is rendered as terrain.
            StringBuilder pending = new StringBuilder();
            for (Cell cell : CELLS) {
                if (!cell.animated()) {
                    TileEntityProgrammableGlass glass = tile(mc, cell.pos());
                    if (glass == null || !GlassPaneTerrain.rendered(glass)) {
                        pending.append(' ').append(cell.label).append('=')
                               .append(glass == null ? "missing"
                                       : GlassPaneTerrain.fallbackReason(glass));
                    }
                }
            }
            // Panes still pending after 600 ticks fail with each pane's fallback reason and the
            // terrain diagnostics.
            if (pending.length() > 0) {
                need(ticks - armed < 600, "stationary panes reach native terrain:" + pending
                        + ' ' + GlassPaneTerrain.diagnostics());
                return false;
            }
            for (Cell cell : CELLS) {
                TileEntityProgrammableGlass glass = tile(mc, cell.pos());
                if (cell.animated()) {
                    // An animated Screen stays on its tile renderer.
                    need(!GlassPaneTerrain.rendered(glass),
                            "animated Screen keeps its renderer reason="
                                    + GlassPaneTerrain.fallbackReason(glass));
                } else {
                    // Cast to the concrete mesh type to read its opaque flag. That flag must equal
                    // the cell's tint-3 expectation, for example true for "opaque-stock" and false
                    // for "soft-cyan-mild".
                    GlassPaneTerrainMesh mesh = (GlassPaneTerrainMesh) glass.paneTerrainMesh;
                    need(mesh.opaque == cell.opaque(), cell.label + " chunk layer opaque=" + mesh.opaque);
                    // Terrain-only panes must not be dispatched to the tile renderer.
                    need(!glass.shouldRenderInPass(0) && !glass.shouldRenderInPass(1),
                            cell.label + " pane-only owner still dispatched to its tile renderer");
                }
            }
            armed = ticks;
            stage = 3;
            return false;
        } else if (stage == 3) {
            // Waits 20 ticks after the checks pass before capturing the wall.
            if (ticks - armed < 20) {
                return false;
            }
            File shot = new File(mc.field_71412_D, "screenshots");
            ScreenShotHelper.func_148259_a(mc.field_71412_D, "glass-artwork-terrain.png",
                    mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
            // Summary (PASS) emitted only in stage 3, after the stage 1-2 checks.
            System.out.println("[evmevel][reprolab] glass-artwork-terrain "
                    + GlassPaneTerrain.diagnostics());
            System.out.println("[evmevel][reprolab] utility26-focused PASS glass-artwork-terrain static-artwork="
                    + artwork + " cells=" + (CELLS.length - 1)
                    + " opaque-stock opaque-artwork soft-cyan-mild/normal soft-dark-grey-mild animated-screen="
                    + screen + " kept-renderer screenshot=" + shot);
            // The only place that returns true. This happens once the screenshot is saved and both
            // PASS lines are printed.
            return true;
        }
        return false;
    }

    private GlassArtworkTerrainLiveChecks() {}
}
