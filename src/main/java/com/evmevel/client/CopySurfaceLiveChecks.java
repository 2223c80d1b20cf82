/*
 * Runs a staged live check of copy-surface pads over two saved fixtures, advanced once per client
 * tick. tick does the client-side checks and then runs one server step through step, which acts on
 * the world and moves the stage forward. Both threads share the static fields: fixture, stage and
 * ticks, the recorded cell positions, the expected artwork strings and the identity snapshots.
 * Stages load a fixture, mine one output cell, re-place it from a picked stack, grow both pads,
 * confirm settled pads stop rescanning, remove and restore a seed, then remove the controller.
 * Stages run 0–7, then 11, then 8–10, and any failed require throws an IllegalStateException
 * naming fixture, stage and tick.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.copier.CopyControllerTile;
import com.evmevel.surface.SquareLayout;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.tiles.WorldActionAuthorization;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/**
 * Has only static state and a private constructor, so tick is the only way in; stage 10 resets
 * part of the state before the second fixture.
 */
final class CopySurfaceLiveChecks {
    /**
     * The fixture must put a CopyControllerTile here, because every server stage casts the tile at
     * this position; stage 9 then removes this block.
     */
    private static final BlockPos CONTROL = new BlockPos(-80, 83, 179);
    /**
     * Fixture index 0 or 1: it chooses which output cell is mined, and once it reaches 2, tick
     * stops running stages.
     */
    private static int fixture;
    private static int stage;
    /**
     * Incremented at the start of every server step and reset on most stage changes; step fails
     * when it reaches 300, so each stage must finish within 299 steps of its last reset.
     */
    private static int ticks;
    /**
     * Set after the client sends its single click on removed, so stage 1 clicks only once per
     * fixture.
     */
    private static boolean clicked;
    /**
     * Makes sure the claimed-artwork screenshots are taken only once per fixture, before mining
     * changes the pads.
     */
    private static boolean claimedCaptured;
    /**
     * The output cell that gets mined; stage 4 later places the picked stack back at this same
     * position.
     */
    private static BlockPos removed;
    /**
     * Output cells recorded after refreshPads in stage 0 and before mining, so later stages can
     * still check every original cell after the pad is rebuilt.
     */
    private static List<BlockPos> original;
    /**
     * The ProgrammableSurface tag from the stack picked in stage 4; tick's stage 5 check compares
     * the client tile against it.
     */
    private static NBTTagCompound pickedAppearance;
    /**
     * Layout references captured in stage 7; stage 11 compares them by identity to show the pads
     * were not rebuilt.
     */
    private static SquareLayout stableInput;
    private static SquareLayout stableOutput;
    /**
     * Expected choices string for each tracked cell; it is refreshed whenever place re-places a
     * tracked position.
     */
    private static Map<BlockPos, String> artwork = new HashMap<>();
    /**
     * Appearance layout object per tracked cell from stage 7, compared by identity in stage 11.
     */
    private static Map<BlockPos, SquareLayout> stableAppearance = new HashMap<>();
    /**
     * Cumulative SquareLayout discovery counters at stage 7; stage 11 requires them unchanged
     * after 30 idle steps.
     */
    private static long stableScans;
    private static long stableReads;

    /**
     * Joins the three appearance fields with "|" so a single string comparison checks all three.
     */
    private static String choices(TileEntityTurntableSurface tile) {
        return tile.surfaceOn + "|" + tile.surfaceOff + "|" + tile.textureLayout;
    }

    /**
     * For each tracked cell, the current choices must equal the recorded string. Every cell in
     * that tile's appearance layout must also have the same artwork and textureLayout, so no
     * drawing group shows artwork from a differently configured neighbour.
     */
    private static void appearance(World world) {
        for (Map.Entry<BlockPos, String> entry : artwork.entrySet()) {
            TileEntityTurntableSurface tile =
                    (TileEntityTurntableSurface) world.func_175625_s(entry.getKey());
            require(tile != null && entry.getValue().equals(choices(tile)),
                    "per-cell chosen artwork retained " + entry.getKey());
            for (BlockPos cell : tile.appearanceLayout().cells) {
                TileEntityTurntableSurface member =
                        (TileEntityTurntableSurface) world.func_175625_s(cell);
                require(member != null && tile.sameArtwork(member)
                                && tile.textureLayout == member.textureLayout,
                        "drawing group never borrows different artwork " + cell);
            }
        }
    }

    /**
     * Central failure point; the message carries fixture, stage and ticks so a failure can be
     * traced to its step.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("copy-surfaces fixture=" + fixture
                + " stage=" + stage + " tick=" + ticks + ": " + why);
    }

    /**
     * Returns true only when the whole run is finished. With VANDOR_COPY_MIXED_ONLY set to "true",
     * the surface-wand and orientation checks are skipped. Without it, nothing here runs until
     * SurfaceWandLiveChecks.tick reports done.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        boolean mixedOnly =
                "true".equals(System.getenv("VANDOR_COPY_MIXED_ONLY"));
        if (!mixedOnly && !SurfaceWandLiveChecks.tick(mc)) return false;
        // fixture reaches 2 only at the end of stage 10 of the second fixture.
        if (fixture >= 2) {
            if (!mixedOnly) return CopySurfaceOrientationChecks.tick(mc, output);
            System.out.println("[evmevel] copy-surfaces PASS mixed-only "
                    + "claimed-artwork/mining/reform/settled");
            return true;
        }
        mc.func_147108_a(null);
        // Mining waits until the player setup from stage 0 shows on the client and at least 21
        // steps have passed. That setup is creative mode, slot 0, an empty main hand, a position
        // checked against 0.05 from the point at y 86 above removed, and a surface still standing
        // at removed.
        if (stage == 1 && ticks > 20 && !clicked
                && mc.field_71442_b.func_178889_l() == GameType.CREATIVE
                && mc.field_71439_g.field_71071_by.field_70461_c == 0
                && mc.field_71439_g.func_184614_ca().func_190926_b()
                && mc.field_71439_g.func_70092_e(removed.func_177958_n() + 0.5,
                86.0, removed.func_177952_p() + 0.5) < 0.05
                && mc.field_71441_e.func_180495_p(removed).func_177230_c()
                instanceof BlockTurntableSurface) {
            // The client's own ray target must be removed, so mining follows the real downward
            // look set by stage 0's pitch of 90 rather than a position passed in directly.
            require(mc.field_71476_x != null
                            && removed.equals(mc.field_71476_x.func_178782_a()),
                    "real ray selects saved surface");
            if (!claimedCaptured) {
                claimedArtwork(mc, output);
                claimedCaptured = true;
            }
            mc.field_71442_b.func_180511_b(removed, EnumFacing.UP);
            clicked = true;
        }
        // Run one server-side step and wait for it to finish.
        mc.func_71401_C().func_175586_a(() -> step(
                mc.func_71401_C().func_71218_a(0),
                mc.func_71401_C().func_184103_al().func_181057_v().get(0))).get();
        // After 20 steps of stage 5, the client tile at removed must already show the picked tag's
        // SurfaceOn, SurfaceOff and SurfaceLayout, which proves the picked stack alone carried the
        // appearance.
        if (stage == 5 && ticks >= 20) {
            TileEntity raw = mc.field_71441_e.func_175625_s(removed);
            require(raw instanceof TileEntityTurntableSurface,
                    "picked placement reached client");
            TileEntityTurntableSurface placed = (TileEntityTurntableSurface) raw;
            require(placed.surfaceOn.equals(pickedAppearance.func_74779_i("SurfaceOn"))
                            && placed.surfaceOff.equals(pickedAppearance.func_74779_i("SurfaceOff"))
                            && placed.textureLayout
                            == pickedAppearance.func_74762_e("SurfaceLayout"),
                    "picked appearance reaches client without another edit");
        }
        // Stage 3 is entered from step after stage 2 waits 30 steps, and stage 2 does not reset
        // ticks. This client branch therefore runs on the first tick after that.
        if (stage == 3) {
            int frames = 0;
            // Each of the four cells left after mining is rendered top-up into a 64×64 frame. A
            // cell passes when more than 1800 of its 4096 pixels have an RGB different from
            // 0x203040.
            for (BlockPos p : original) if (!p.equals(removed)) {
                require(mc.field_71441_e.func_175625_s(p)
                        instanceof TileEntityTurntableSurface,
                        "remaining surface reached client");
                TileEntityTurntableSurface tile =
                        (TileEntityTurntableSurface) mc.field_71441_e.func_175625_s(p);
                BufferedImage frame =
                        SurfaceClientChecks.damagedFace(
                        mc, tile, EnumFacing.UP);
                int visible = 0;
                for (int color : frame.getRGB(0, 0, 64, 64, null, 0, 64))
                    if ((color & 0xffffff) != 0x203040) visible++;
                // Only the first rendered frame per fixture is saved, because frames is
                // post-incremented in the comparison.
                if (frames++ == 0) ImageIO.write(frame, "png",
                        new File(output, "shot_copy_surface_removed_"
                                + fixture + ".png"));
                require(visible > 1800, "remaining top is opaque after "
                        + (fixture == 0 ? "root" : "member") + " mining at " + p
                        + " visible=" + visible);
                // With one cell missing, the five-cell square is broken, so each remaining cell
                // must draw as its own single-cell layout rooted at itself.
                require(tile.appearanceLayout().size == 1
                        && tile.appearanceLayout().root.equals(p),
                        "irregular pad renders each remaining block");
            }
            System.out.println("[evmevel] copy-surface removal PASS fixture="
                    + fixture + " actual-TESR-frames=" + frames);
            // The client thread moves to stage 4 here; the next step call sees the change because
            // the previous step has already completed.
            stage = 4;
            ticks = 0;
        }
        return false;
    }

    /**
     * Runs on the server thread. tick ignores the return value; the run ends when fixture reaches
     * 2.
     */
    private static boolean step(WorldServer world, EntityPlayerMP player)
            throws Exception {
        require(++ticks < 300, "bounded world/client synchronization");
        if (stage == 0) {
            // Every position in the box from (-85,82,171) to (-75,87,187) goes through two world
            // calls before the fixture is loaded, so leftovers from the previous fixture cannot
            // remain.
            for (BlockPos p : BlockPos.func_177980_a(
                    new BlockPos(-85, 82, 171), new BlockPos(-75, 87, 187))) {
                world.func_175713_t(p);
                world.func_175698_g(p);
            }
            NBTTagCompound data;
            // The fixture path comes from the evmevel.copySurfaceFixture system property. The file
            // is compressed NBT whose Cells list holds compounds (tag type 10) with X, Y, Z, Name,
            // Meta and an optional Tile compound.
            try (InputStream stream = Files.newInputStream(Paths.get(System
                    .getProperty("evmevel.copySurfaceFixture")))) {
                data = CompressedStreamTools.func_74796_a(stream);
            }
            NBTTagList cells = data.func_150295_c("Cells", 10);
            for (int i = 0; i < cells.func_74745_c(); i++) {
                NBTTagCompound cell = cells.func_150305_b(i);
                BlockPos p = new BlockPos(cell.func_74762_e("X"),
                        cell.func_74762_e("Y"), cell.func_74762_e("Z"));
                Block block = Block.func_149684_b(cell.func_74779_i("Name"));
                // An unknown Name in the fixture fails here instead of placing nothing.
                require(block != null, "saved registry entry");
                world.func_180501_a(p, block.func_176203_a(cell.func_74762_e("Meta")), 2);
                // The saved tile entity replaces whatever tile the block placement created, so
                // saved pad state is restored exactly.
                if (cell.func_150297_b("Tile", 10)) {
                    world.func_175713_t(p);
                    world.func_175690_a(p, TileEntity.func_190200_a(
                            world, cell.func_74775_l("Tile")));
                }
            }
            CopyControllerTile copier = (CopyControllerTile) world.func_175625_s(CONTROL);
            // The controller is tied to this player before any pad refresh or world action.
            copier.actor = player.func_110124_au();
            WorldActionAuthorization.authorize(copier, player);
            for (SquareLayout area : new SquareLayout[] { copier.input, copier.output }) {
                for (BlockPos at : area.cells) {
                    TileEntityTurntableSurface tile =
                            (TileEntityTurntableSurface) world.func_175625_s(at);
                    // Applies a checkerboard pattern: an odd x+z gets stone_iron/basalt and an
                    // even one gets rotary_deck/graphite_ivory, for example (-80,179) gives 99,
                    // odd, and (-81,179) gives 98, even. Writing the tile's full tag first and
                    // reading it back keeps every other field unchanged.
                    boolean alternate = ((at.func_177958_n() + at.func_177952_p()) & 1) != 0;
                    NBTTagCompound appearance = tile.func_189515_b(new NBTTagCompound());
                    appearance.func_74778_a("SurfaceOn",
                            alternate ? "stone_iron" : "rotary_deck");
                    appearance.func_74778_a("SurfaceOff",
                            alternate ? "basalt" : "graphite_ivory");
                    appearance.func_74757_a("SurfaceAppearanceConfigured", true);
                    tile.func_145839_a(appearance);
                }
            }
            // Pads are rediscovered after the artwork change; mixed artwork must not split the two
            // five-block squares.
            copier.refreshPads(player);
            require(copier.input.size == 5 && copier.output.size == 5,
                    "mixed selected artwork retains complete five-block squares");
            original = new ArrayList<>(copier.output.cells);
            artwork.clear();
            // Expected strings are read back from the tiles rather than built from the literals,
            // so they match exactly how the tile stores them.
            for (BlockPos at : original)
                artwork.put(at, choices((TileEntityTurntableSurface) world
                        .func_175625_s(at)));
            // Fixture 0 mines the output root, while fixture 1 mines a fixed non-root member, so
            // both removal paths get tested.
            removed = fixture == 0 ? copier.output.root : new BlockPos(-81, 83, 180);
            player.func_71033_a(GameType.CREATIVE);
            player.field_71075_bZ.field_75100_b = true;
            player.func_71016_p();
            // The held-item packet keeps the client on slot 0, which tick requires before it
            // clicks.
            player.field_71071_by.field_70461_c = 0;
            player.field_71135_a.func_147359_a(
                    new SPacketHeldItemChange(0));
            player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            player.field_71069_bz.func_75142_b();
            // Teleports the player to just above removed at y 86 with yaw 0 and pitch 90, the
            // exact spot and downward look that tick's distance and ray checks expect.
            player.field_71135_a.func_147364_a(removed.func_177958_n() + 0.5,
                    86.0, removed.func_177952_p() + 0.5, 0.0f, 90.0f);
            stage = 1;
            ticks = 0;
            return false;
        }
        CopyControllerTile copier = (CopyControllerTile) world.func_175625_s(CONTROL);
        if (stage == 1) {
            // Waits for the client's click and then for removed to pass the same world check that
            // grow and place use for empty positions.
            if (clicked && world.func_175623_d(removed)) {
                stage = 2;
                ticks = 0;
            }
            return false;
        }
        if (stage == 2) {
            // Gives the removal 30 steps to reach the client before stage 3 renders.
            if (ticks < 30) return false;
            stage = 3;
            return false;
        }
        if (stage == 4) {
            // Four remaining cells cannot form a pad, so both layouts must already be released.
            require(copier.input == null && copier.output == null,
                    "invalid pad releases stale copy layout");
            // Uses the first original cell that was not mined as the pick source, so the
            // replacement carries artwork from the same pad.
            BlockPos source = original.stream()
                    .filter(candidate -> !candidate.equals(removed)).findFirst().get();
            Block block = world.func_180495_p(source).func_177230_c();
            ItemStack picked = block.getPickBlock(world.func_180495_p(source),
                    null, world, source, player);
            pickedAppearance =
                    picked.func_179543_a("ProgrammableSurface").func_74737_b();
            place(world, player, removed, picked);
            // The replaced cell's expected string is replaced with what it actually got, because
            // it now carries the picked cell's artwork.
            artwork.put(removed, choices((TileEntityTurntableSurface) world
                    .func_175625_s(removed)));
            stage = 5;
            ticks = 0;
            return false;
        }
        if (stage == 5) {
            if (ticks < 30) return false;
            // Placing the cell back must rebuild the five-block pair without an explicit refresh;
            // copier.error is shown if it does not.
            require(copier.input != null && copier.output != null
                            && copier.input.size == 5 && copier.output.size == 5,
                    "replacement automatically reforms saved pair: " + copier.error);
            // Fills x -83..-77 over z 172..178, which is 7 by 7 or 49 positions, for only one of
            // the two squares.
            grow(world, player, 172, 178);
            stage = 6;
            ticks = 0;
            return false;
        }
        if (stage == 6) {
            if (ticks < 30) return false;
            // With only one square grown, the pair is unequal, so the layouts must be dropped and
            // an error set.
            require(copier.input == null && copier.output == null
                            && !copier.error.isEmpty(),
                    "unequal squares cannot keep old copy area");
            // Grows the other square over z 180..186 so both can reach size 7.
            grow(world, player, 180, 186);
            stage = 7;
            ticks = 0;
            return false;
        }
        if (stage == 7) {
            if (ticks < 30) return false;
            require(copier.input != null && copier.output != null
                            && copier.input.size == 7 && copier.output.size == 7,
                    "both expanded squares discovered automatically: " + copier.error);
            // Every cell of both expanded squares must be claimed by this controller.
            for (SquareLayout area : new SquareLayout[] { copier.input, copier.output }) {
                for (BlockPos p : area.cells) require(((TileEntityTurntableSurface)
                                world.func_175625_s(p)).claimedOwner() == copier,
                        "all expanded cells share ownership");
            }
            appearance(world);
            stableInput = copier.input;
            stableOutput = copier.output;
            stableAppearance.clear();
            // Snapshots the layout objects and discovery counters; stage 11 then checks that
            // nothing was rescanned or rebuilt while idle.
            for (BlockPos at : artwork.keySet()) stableAppearance.put(at,
                    ((TileEntityTurntableSurface) world.func_175625_s(at))
                    .appearanceLayout());
            stableScans = SquareLayout.discoveryScans();
            stableReads = SquareLayout.discoveryReads();
            // Jumps to 11 so the settled check runs before the seed and controller stages 8–10.
            stage = 11;
            ticks = 0;
            return false;
        }
        if (stage == 11) {
            if (ticks < 30) return false;
            // Identity comparisons (==) show the pads were not rediscovered at all, not merely
            // rediscovered with equal content.
            require(copier.input == stableInput && copier.output == stableOutput,
                    "settled pads do not continually rescan");
            appearance(world);
            for (BlockPos at : stableAppearance.keySet()) require(
                    ((TileEntityTurntableSurface) world.func_175625_s(at))
                    .appearanceLayout() == stableAppearance.get(at),
                    "settled appearance snapshot reused");
            require(SquareLayout.discoveryScans() == stableScans
                            && SquareLayout.discoveryReads() == stableReads,
                    "settled pads perform zero discovery scans/reads");
            System.out.println("[evmevel] copy-surface discovery-cost fixture="
                    + fixture + " settledTicks=" + ticks + " scans=0 reads=0 "
                    + "coldCumulativeScans=" + stableScans + " coldCumulativeReads="
                    + stableReads);
            // Removes the block at (-80,83,180) through the player; the require fails if that call
            // returns false.
            require(player.field_71134_c.func_180237_b(new BlockPos(-80, 83, 180)),
                    "remove controller-adjacent seed");
            stage = 8;
            ticks = 0;
            return false;
        }
        if (stage == 8) {
            if (ticks < 30) return false;
            // Losing the seed must invalidate the whole copy area.
            require(copier.input == null && copier.output == null,
                    "missing seed invalidates copy area");
            // The seed is placed back with a stack picked from another original cell, so it
            // returns with existing artwork.
            place(world, player, new BlockPos(-80, 83, 180),
                    surfaceStack(world, player, original.stream()
                            .filter(candidate -> !candidate.equals(new BlockPos(-80, 83, 180)))
                            .findFirst().get()));
            stage = 9;
            ticks = 0;
            return false;
        }
        if (stage == 9) {
            if (ticks < 30) return false;
            require(copier.input != null && copier.output != null
                            && copier.output.size == 7,
                    "seed replacement restores expanded pair");
            // The controller is removed through the player while its pads are valid but idle.
            require(player.field_71134_c.func_180237_b(CONTROL), "remove idle controller");
            stage = 10;
            ticks = 0;
            return false;
        }
        if (stage == 10) {
            if (ticks < 30) return false;
            // Without a controller, every original cell must be unclaimed, unlocked and still part
            // of its own appearance layout.
            for (BlockPos p : original) {
                TileEntityTurntableSurface tile =
                        (TileEntityTurntableSurface) world.func_175625_s(p);
                require(tile.claimedOwner() == null && !tile.locked()
                                && tile.appearanceLayout().cells.contains(p),
                        "controller removal leaves ordinary visible complete surface");
            }
            appearance(world);
            System.out.println("[evmevel] copy-surface lifecycle PASS fixture="
                    + fixture + " mixedArtworkPreserved");
            // After fixture 1, this returns true and tick's fixture >= 2 branch takes over on the
            // next call. Otherwise the flags reset, and stage 0 reassigns removed, original and
            // artwork.
            if (++fixture == 2) return true;
            ticks = 0;
            stage = 0;
            claimedCaptured = false;
            clicked = false;
            return false;
        }
        return false;
    }

    /**
     * Client check before mining, with every output cell still claimed. Each cell must show its
     * recorded choices and draw alone; only the first cell per selectedTexture is rendered.
     * Exactly two textures, matching the checkerboard, must yield two different pixel-array
     * hashes, and the screenshots are numbered 1 and 2 by map size after insertion.
     */
    private static void claimedArtwork(Minecraft mc, File output) throws Exception {
        Map<String, Integer> pixels = new HashMap<>();
        for (BlockPos at : original) {
            TileEntity raw = mc.field_71441_e.func_175625_s(at);
            require(raw instanceof TileEntityTurntableSurface,
                    "claimed artwork tile reaches client " + at);
            TileEntityTurntableSurface tile = (TileEntityTurntableSurface) raw;
            require(artwork.get(at).equals(choices(tile)),
                    "claimed per-cell choices reach client " + at);
            require(tile.claimedOwner() instanceof CopyControllerTile
                            && tile.appearanceLayout().cells.size() == 1,
                    "checkerboard claimed appearance remains per-cell " + at);
            String texture = tile.selectedTexture();
            if (pixels.containsKey(texture)) continue;
            BufferedImage frame =
                    SurfaceClientChecks.damagedFace(mc, tile,
                    EnumFacing.UP);
            int[] data = frame.getRGB(0, 0, 64, 64, null, 0, 64);
            int visible = 0;
            for (int color : data) if ((color & 0xffffff) != 0x203040) visible++;
            require(visible > 1800, "claimed chosen artwork is opaque " + texture);
            pixels.put(texture, Arrays.hashCode(data));
            ImageIO.write(frame, "png", new File(output, "shot_copy_mixed_claimed_"
                    + fixture + "_" + pixels.size() + ".png"));
        }
        require(pixels.size() == 2 && new HashSet<Integer>(pixels.values()).size() == 2,
                "distinct claimed textures retain distinct actual pixels");
        System.out.println("[evmevel] copy-mixed-claimed-artwork PASS fixture="
                + fixture + " checkedCells=" + original.size()
                + " actualFBOsamples=" + pixels.size()
                + " distinctPixels/selectedChoices/clientGroups");
    }

    /**
     * Builds the pick-block stack for the block at at, passing a null target, so a placed cell
     * carries the artwork of an existing cell.
     */
    private static ItemStack surfaceStack(WorldServer world, EntityPlayerMP player,
            BlockPos at) {
        return world.func_180495_p(at).func_177230_c().getPickBlock(
                world.func_180495_p(at), null, world, at, player);
    }

    /**
     * Takes the first surface found in columns x -83..-77 at y 83 over z0..z1 as the sample. The
     * break only leaves the inner loop, so the outer loop's appearance == null test is what stops
     * the scan.
     */
    private static void grow(WorldServer world, EntityPlayerMP player, int z0, int z1) {
        ItemStack appearance = null;
        for (int x = -83; x <= -77 && appearance == null; x++)
            for (int z = z0; z <= z1; z++) {
                BlockPos p = new BlockPos(x, 83, z);
                if (world.func_180495_p(p).func_177230_c()
                        instanceof BlockTurntableSurface) {
                    appearance = surfaceStack(world, player, p);
                    break;
                }
            }
        require(appearance != null, "growth has an existing artwork sample");
        // Every non-surface position in the range is cleared through the player if it is not
        // empty, then filled from the sample, so the square becomes fully surfaced.
        for (int x = -83; x <= -77; x++) for (int z = z0; z <= z1; z++) {
            BlockPos p = new BlockPos(x, 83, z);
            if (!(world.func_180495_p(p).func_177230_c()
                    instanceof BlockTurntableSurface)) {
                if (!world.func_175623_d(p)) {
                    require(player.field_71134_c.func_180237_b(p),
                            "remove existing border before expansion");
                }
                place(world, player, p, appearance.func_77946_l());
            }
        }
    }

    private static void place(WorldServer world, EntityPlayerMP player, BlockPos p) {
        place(world, player, p, new ItemStack(Block.func_149684_b("evmevel:turntable_surface")));
    }

    /**
     * Puts a support block below when that position is empty, so the item can be used on its top
     * face at hit (0.5,1.0,0.5). The placement must return SUCCESS, and the hand is emptied
     * afterwards.
     */
    private static void place(WorldServer world, EntityPlayerMP player, BlockPos p,
            ItemStack stack) {
        if (world.func_175623_d(p.func_177977_b())) {
            world.func_180501_a(p.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
        }
        player.func_184611_a(EnumHand.MAIN_HAND, stack);
        require(player.func_184614_ca().func_179546_a(player, world, p.func_177977_b(),
                EnumHand.MAIN_HAND, EnumFacing.UP, 0.5f, 1.0f, 0.5f)
                == EnumActionResult.SUCCESS, "ordinary surface placement " + p);
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        // Re-placed tracked cells get their expected string refreshed, so later appearance checks
        // compare against the artwork actually placed.
        if (artwork.containsKey(p)) {
            artwork.put(p, choices((TileEntityTurntableSurface) world.func_175625_s(p)));
        }
    }

    private CopySurfaceLiveChecks() {}
}
