/*
 * Builds every Core frame design stage by stage, then two navigation table layouts, around ROOT in
 * the integrated server's overworld, and screenshots each stage. tick is called repeatedly with
 * the output directory. Its first call, and each call after a capture, runs prepare, which builds
 * and checks one stage on the server thread and then places the camera. Later calls count settle
 * ticks and finally set pending to a file name. render then saves the screenshot for pending,
 * appends a record and sets captured, which the next tick uses to advance step and design. After
 * the last stage the records are written as machine-build-steps.json.
 */
package com.evmevel.client;

import com.google.gson.GsonBuilder;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.items.ModItems;
import com.evmevel.navigation.NavigationAssemblies;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityNavigationTable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

final class FrameMachineDocumentation {
    /**
     * Origin cell of every build; the Core sits here, and every clear, check and camera position
     * is an offset from it.
     */
    private static final BlockPos ROOT = new BlockPos(24, 80, 24);
    /**
     * Designs whose stage 2 places only corner pillars between the base and top layers, leaving
     * the top layer to a later stage.
     */
    private static final Set<String> STAGED_TOP = new HashSet<>(Arrays.asList(
        "oculus_drive",
        "survey_dish",
        "sentinel_array",
        "standalone_dish",
        "standalone_antenna"));
    /**
     * Indexes 0 to size-1 select Core designs; design == size and size+1 select the flat and
     * angled navigation table layouts.
     */
    private static final List<FrameMachineDesign> DESIGNS = new ArrayList<>(FrameMachineDesign.all());
    /**
     * One JSON row per captured screenshot, serialized once the tour finishes.
     */
    private static final List<Map<String, Object>> records = new ArrayList<>();

    /**
     * Shared tour position: design and step select the stage, settle counts ticks since prepare,
     * and started, captured, done and pending order the hand-offs between tick and render.
     */
    private static int design;
    private static int step;
    private static int settle;
    private static boolean started;
    private static boolean captured;
    private static boolean done;
    private static String pending;
    private static File output;

    private static WorldServer world(Minecraft mc) {
        return mc.func_71401_C().func_71218_a(0);
    }

    private static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_152612_a(mc.field_71439_g.func_70005_c_());
    }

    /**
     * Names the current stage: a design's own id, or the flat and then the angled table for the
     * two indexes past the design list.
     */
    private static String id() {
        return design < DESIGNS.size() ? DESIGNS.get(design).design
            : design == DESIGNS.size() ? "navigation_table_flat" : "navigation_table_angled";
    }

    /**
     * Core designs with a chip get a fifth stage that mounts it; other designs and both table
     * layouts stop after four.
     */
    private static int steps() {
        return design < DESIGNS.size() ? (DESIGNS.get(design).hasChip() ? 5 : 4) : 4;
    }

    /**
     * Any failed check aborts the whole tour with an exception instead of capturing a wrong image.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("machine build capture: " + why);
    }

    /**
     * Builds the current stage on the server thread and blocks on get() until it finishes, so
     * every check has passed before client settings change. For the camera, table layouts count as
     * 3 wide and 1 high, 2 deep when flat and 1 deep when angled.
     */
    private static void prepare(Minecraft mc) throws Exception {
        FrameMachineDesign spec = design < DESIGNS.size() ? DESIGNS.get(design) : null;
        int width = spec == null ? 3 : spec.width;
        int height = spec == null ? 1 : spec.height;
        int depth = spec == null ? (id().endsWith("flat") ? 2 : 1) : spec.depth;
        mc.func_71401_C().func_152344_a(() -> {
            WorldServer world = world(mc);
            // Freezes time at midday with no rain so every screenshot has the same lighting.
            world.func_82736_K().func_82764_b("doDaylightCycle", "false");
            world.func_72877_b(6000L);
            world.func_72912_H().func_76084_b(false);
            // Only each entry's first stage resets the scene; later stages build on what the
            // previous stage left.
            if (step == 0) {
                for (BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-2, 0, -2),
                        ROOT.func_177982_a(9, 8, 9))) {
                    // Constructor tiles are removed in a pass of their own before every block in
                    // the box is cleared.
                    if (world.func_175625_s(p) instanceof TileEntityConstructor) world.func_175698_g(p);
                }
                for (BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-2, 0, -2),
                        ROOT.func_177982_a(9, 8, 9))) world.func_175698_g(p);
                // Dropped items are removed from a box one cell larger on each side than the
                // cleared one.
                for (EntityItem item : world.func_72872_a(EntityItem.class,
                    new AxisAlignedBB(ROOT.func_177982_a(-3, -2, -3),
                        ROOT.func_177982_a(10, 10, 10)))) {
                    item.func_70106_y();
                }
                // Lays a stone floor one block below ROOT, wider than the build area.
                for (BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-8, -1, -8),
                        ROOT.func_177982_a(12, -1, 12))) {
                    world.func_180501_a(p, Blocks.field_150348_b.func_176223_P(), 2);
                }
            }
            if (spec != null) {
                if (step < 3) {
                    // Staged designs get only corner pillars from y=1 to height-2 on stage 2;
                    // every other early stage is built by BridgeMachineChecks.frame.
                    if (step == 1 && STAGED_TOP.contains(spec.design)) {
                        Block matter = Block.func_149684_b("evmevel:programmable_block");
                        for (int y = 1; y < spec.height - 1; y++) {
                            for (int x = 0; x < spec.width; x++) {
                                for (int z = 0; z < spec.depth; z++) {
                                    // Skips any cell that is not on both an x edge and a z edge,
                                    // leaving only the corner columns.
                                    if ((x != 0 && x != spec.width - 1)
                                        || (z != 0 && z != spec.depth - 1)) continue;
                                    world.func_180501_a(ROOT.func_177982_a(x, y, z),
                                        matter.func_176223_P(), 2);
                                }
                            }
                        }
                    } else BridgeMachineChecks.frame(world, ROOT, spec, step);
                    // Before the Core is right-clicked, the structure must not have formed on its
                    // own.
                    TileEntityConstructor core = (TileEntityConstructor) world.func_175625_s(ROOT);
                    require(core != null && !core.formed(), "construction stage has its unformed Core");
                    Block matter = Block.func_149684_b("evmevel:programmable_block");
                    for (int y = 0; y < spec.height; y++) {
                        for (int x = 0; x < spec.width; x++) {
                            for (int z = 0; z < spec.depth; z++) {
                                // Cells expected to hold programmable blocks: on stage 1 the base
                                // layer; on single-column designs one more layer per stage; on
                                // stage 2 the base plus corner pillars, without the top layer for
                                // staged designs; on stage 3 whatever core.frame reports. A 3x3x3
                                // staged design on stage 2 expects 9 base cells plus 4 pillar
                                // cells at y=1.
                                boolean expected = step == 0 ? y == 0
                                    : spec.width == 1 && spec.depth == 1 ? y <= step
                                        : step == 1 ? y == 0 || (x == 0 || x == spec.width - 1)
                                            && (z == 0 || z == spec.depth - 1)
                                        && (!STAGED_TOP.contains(spec.design)
                                            || y < spec.height - 1)
                                            : core.frame(x, y, z);
                                Block found = world.func_180495_p(ROOT.func_177982_a(x, y, z)).func_177230_c();
                                // The origin must hold the Core block, expected cells programmable
                                // matter and all others air, so a stray or missing block fails
                                // with its stage and cell.
                                require(x == 0 && y == 0 && z == 0 ? found == core.core()
                                    : expected ? found == matter
                                        : world.func_175623_d(ROOT.func_177982_a(x, y, z)),
                                    "exact construction layer " + spec.design + " stage="
                                        + (step + 1) + " cell=" + x + "," + y + "," + z);
                            }
                        }
                    }
                } else {
                    TileEntityConstructor tile =
                        (TileEntityConstructor) world.func_175625_s(ROOT);
                    // Stage 4 forms the machine by right-clicking the Core as the player; stage 5,
                    // reached only by chip designs, mounts a data chip.
                    if (step == 3) {
                        tile.core().func_180639_a(world, ROOT, world.func_180495_p(ROOT),
                            player(mc), EnumHand.MAIN_HAND, EnumFacing.NORTH, 0.5F, 0.5F, 0.0F);
                        require(tile.formed(), "Core right-click must form " + spec.design);
                    } else {
                        // Configures the display before the chip goes into slot 0. The check then
                        // needs a mount, a non-empty inventory, security off and the screen on.
                        tile.configureDisplay(new NavigationScreenSettings(-1, true, 1, false, false),
                            true, 127, 0, ChannelList.EMPTY);
                        tile.func_70299_a(0, new ItemStack(ModItems.DATA_CHIP, 1, 4));
                        require(tile.mount() != null && !tile.func_191420_l() && !tile.screenSettings().security && tile.screenOn(), "optional chip retained with always-visible mount " + spec.design);
                    }
                }
            } else {
        // Table layouts: stage 1 places one table and stages 2 and 3 a row of three along +x. The
        // angled layout removes the third on stage 2, and the flat layout adds a south-facing
        // second row on stage 3.
        Block block = Block.func_149684_b("evmevel:" + id());
        if (step < 3) {
            int count = step == 0 ? 1 : 3;
            for (int x = 0; x < count; x++)
                world.func_180501_a(ROOT.func_177965_g(x), block.func_176223_P(), 2);
            if (step == 2 && depth == 2) {
                for (int x = 0; x < 3; x++)
                    world.func_180501_a(ROOT.func_177965_g(x).func_177968_d(),
                        block.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, EnumFacing.SOUTH), 2);
            }
            if (step == 1 && depth == 1)
                world.func_175698_g(ROOT.func_177965_g(2));
            // Reassembles the tables after each building stage so the joined assembly settles on
            // its reader.
            NavigationAssemblies.rebuild(world, ROOT);
        } else {
            // Stage 4 reaches the shared reader through the table at ROOT, sets its artwork and
            // inserts a data chip.
            TileEntityNavigationTable tile =
                ((TileEntityNavigationTable) world.func_175625_s(ROOT)).reader();
            require(tile != null, "joined table has its reader");
            tile.configureDisplay(new NavigationScreenSettings(NavigationRuntimeChecks.artwork(),
                true, 1, false, false), false, 127, 0, ChannelList.EMPTY);
            tile.func_70299_a(0, new ItemStack(ModItems.DATA_CHIP, 1, 3));
        }
        // The tables around the root must share exactly one reader.
        int mounts = 0;
        // Scans ROOT to ROOT+(3,0,2), which covers both the 3x1 and the 3x2 layouts; the scan runs
        // on every table stage, the single-table first stage included.
        for (BlockPos p : BlockPos.func_177980_a(ROOT, ROOT.func_177982_a(3, 0, 2))) {
            if (world.func_175625_s(p) instanceof TileEntityNavigationTable
                    && ((TileEntityNavigationTable) world.func_175625_s(p)).ownsReader()) mounts++;
        }
        require(mounts == 1, "exactly one reader in documented navigation assembly");
            }
            // Place the camera above and in front of the build, looking at its centre.
            Vec3d target = new Vec3d(ROOT).func_72441_c(width * 0.5, height * 0.43, depth * 0.5);
            Vec3d eye = target.func_72441_c(-(width + 3) * 0.80,
                height * 0.5 + 2.30, -(depth + 3) * 1.05);
            Vec3d delta = target.func_178788_d(eye);
            // Yaw 0 faces +z and positive pitch looks down; the example delta (4.8, -2.8, 5.25)
            // gives a yaw of about -42.4 and a pitch of about 21.5 degrees.
            float yaw = (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c));
            float pitch = (float) -Math.toDegrees(Math.atan2(delta.field_72448_b, Math.hypot(delta.field_72450_a, delta.field_72449_c)));
            EntityPlayerMP p = player(mc);
            // Flight keeps the player hanging at the eye point instead of falling; abilities are
            // then resent and the main hand emptied.
            p.field_71075_bZ.field_75101_c = true;
            p.field_71075_bZ.field_75100_b = true;
            p.func_71016_p();
            p.func_70095_a(false);
            p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            // Eye height is subtracted so the player's eyes, not feet, land on the eye point;
            // velocity is zeroed afterwards so the view does not drift.
            p.field_71135_a.func_147364_a(eye.field_72450_a,
                eye.field_72448_b - p.func_70047_e(), eye.field_72449_c, yaw, pitch);
            p.field_70179_y = 0.0;
            p.field_70181_x = 0.0;
            p.field_70159_w = 0.0;
        }).get();
        // Back on the client thread: closes any screen, hides the HUD, forces first person and
        // turns the debug overlay off before settling starts again.
        mc.func_147108_a(null);
        mc.field_71474_y.field_74319_N = true;
        mc.field_71474_y.field_74320_O = 0;
        mc.field_71474_y.field_74330_P = false;
        mc.func_71381_h();
        settle = 0;
        captured = false;
    }

    /**
     * Returns true once every stage is captured and the JSON is written. output is refreshed on
     * each call because render writes there.
     */
    static boolean tick(Minecraft mc, File directory) throws Exception {
        output = directory;
        if (done) return true;
        if (!started) {
            started = true;
            prepare(mc);
            return false;
        }
        // After a capture, moves to the next stage, or to the next entry's first stage once
        // steps() is reached; design reaches DESIGNS.size()+2 only after both table layouts.
        if (captured) {
            step++;
            if (step >= steps()) {
                step = 0;
                design++;
            }
            if (design >= DESIGNS.size() + 2) {
                Files.write(new File(output, "machine-build-steps.json").toPath(),
                    new GsonBuilder().setPrettyPrinting().create()
                        .toJson(records).getBytes(StandardCharsets.UTF_8));
                System.out.println("[evmevel] machine-build-docs PASS asserted stages="
                    + records.size() + " Core assemblies=" + DESIGNS.size()
                    + " navigation layouts=2");
                done = true;
                return true;
            }
            prepare(mc);
            return false;
        }
        // Waits at least 30 ticks after prepare before asking render for a shot; settle keeps
        // counting while a shot is pending.
        if (++settle >= 30 && pending == null) {
            // Formed stages also wait until the client's copy of the Core reports formed, so the
            // image shows the finished machine.
            if (design < DESIGNS.size() && step >= 3) {
                TileEntity tile = mc.field_71441_e.func_175625_s(ROOT);
                if (!(tile instanceof TileEntityConstructor)
                        || !((TileEntityConstructor) tile).formed()) return false;
            }
            pending = "shot_build_" + id() + "_" + (step + 1) + ".png";
        }
        // Fails if a stage has not been captured within 600 ticks of prepare.
        require(settle < 600, "bounded scene synchronization");
        return false;
    }

    /**
     * Saves the framebuffer at display size under the pending name, records the stage, and hands
     * control back to tick through captured.
     */
    static void render(Minecraft mc) {
        if (pending == null) return;
        try {
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a()), "png", new File(output, pending));
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("design", id());
            row.put("step", step + 1);
            row.put("image", pending);
            row.put("asserted", true);
            if (design < DESIGNS.size()) {
                FrameMachineDesign spec = DESIGNS.get(design);
                // Counts a finished frame's cells: the base layer, the four corner columns and the
                // top layer's rim. It starts at -1 so the Core cell on the base is excluded; a
                // 3x3x3 design gives 9 + 4 + 8 - 1 = 20.
                int matter = -1;
                for (int y = 0; y < spec.height; y++)
                    for (int x = 0; x < spec.width; x++)
                        for (int z = 0; z < spec.depth; z++)
                            if (y == 0
                                    || ((x == 0 || x == spec.width - 1)
                                        && (z == 0 || z == spec.depth - 1))
                                    || (y == spec.height - 1 && (x == 0 || x == spec.width - 1
                                        || z == 0 || z == spec.depth - 1))) matter++;
                row.put("width", spec.width);
                row.put("depth", spec.depth);
                row.put("height", spec.height);
                row.put("matter", matter);
                row.put("core", spec.block);
            }
            records.add(row);
            System.out.println("[evmevel] machine-build-step " + id() + " "
                + (step + 1) + " captured");
            // Clearing pending before setting captured keeps the same shot from being written
            // twice.
            pending = null;
            captured = true;
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }
}
