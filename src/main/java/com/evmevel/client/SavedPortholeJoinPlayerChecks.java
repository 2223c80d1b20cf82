/*
 * Drives a scripted survival player through a directional texture-join scenario, one client tick
 * at a time, and fails by throwing IllegalStateException with the stage and age. Stage 0 reads 18
 * saved cells plus a saved Duplifier from the directory named by a system property, rebuilds them
 * on the integrated server, and registers a render listener. Later stages wait for client and
 * server state to agree, use the Duplifier through the ordinary pick and click path, and switch
 * join directions on the server. They also check retained CPU records and uploaded GPU buffers
 * against a detached oracle world built from the same tiles. tick() keeps all progress in static
 * fields, so it must be called once per client tick on the thread that owns the GL context until
 * it returns true.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockProgrammablePortholeBlock;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.items.DuplifierApplyOptions;
import com.evmevel.items.ModItems;
import com.evmevel.surface.TextureJoinOwner;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;

final class SavedPortholeJoinPlayerChecks {
    /**
     * Lower Duplifier target. The cleared floor region is measured from it, and BASE.up() is the
     * upper target. Relative to the oracle origin it sits at (6, 3, 9).
     */
    private static final BlockPos BASE = new BlockPos(-162, 83, 153);
    /**
     * Block used while sneaking in stage 3. The player stands at x -164.5, west of it, so use()
     * aims at its minimum-x face.
     */
    private static final BlockPos SOURCE = new BlockPos(-162, 83, 150);
    /**
     * Saved cells in file order, filled once by load(). Every later stage iterates this list, and
     * load() insists on exactly 18 entries.
     */
    private static final List<Cell> CELLS = new ArrayList<Cell>();
    /**
     * Positions of full cells reported by the render listener. It is cleared just before the stage
     * 5 use, so its size counts client re-render marks caused by that use.
     */
    private static final Set<BlockPos> DIRTY = new HashSet<BlockPos>();
    /**
     * Current scenario step. The order runs 0 to 6, then 8 to 12, then 7 last, because the
     * screenshot step is numbered 7.
     */
    private static int stage;
    /**
     * Ticks spent in the current stage. It is reset by next(), and tick() fails once it would
     * reach 360.
     */
    private static int age;
    /**
     * Counts ticks on which a stage's wait condition held. It is reset by next() but not when the
     * condition lapses, so the counts do not need to be consecutive.
     */
    private static int settled;
    /**
     * Number of need() and compare() calls made, passed or failed, printed in the final PASS
     * lines.
     */
    private static int checks;
    /**
     * How many full cells had direction 2 after the first real Duplifier use. Stage 6 accepts 2 or
     * 6, but stage 9 later demands 6.
     */
    private static int firstApplied;
    /**
     * Largest PortholeRetained.lastExaminedInvalidations seen on any tick, reported when stage 1
     * passes.
     */
    private static int maxExamined;
    /**
     * Set only after the screenshot stage. It makes every later tick() return true immediately.
     */
    private static boolean complete;
    /**
     * Render listener registered in stage 0 and removed in stage 7.
     */
    private static WorldRenderListener listener;

    /**
     * One saved block: its world position, the block state rebuilt from name and metadata, and the
     * tile NBT loaded for that position.
     */
    private static final class Cell {
        final BlockPos pos;
        final IBlockState state;
        final NBTTagCompound data;

        Cell(BlockPos p, IBlockState s, NBTTagCompound n) {
            pos = p;
            state = s;
            data = n;
        }
    }

    /**
     * Hard assertion. It counts the check even when it passes, and on failure it throws with the
     * current stage and age, which ends the run at the first broken rule.
     */
    private static void need(boolean yes, String why) {
        checks++;
        if (!yes) throw new IllegalStateException("Saved Porthole stage=" + stage + " age=" + age + ": " + why);
    }

    /**
     * Finds the integrated server's player object for the local client player. It is only called
     * from tasks that server() runs on the server thread.
     */
    private static EntityPlayerMP actor(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
    }

    /**
     * Queues the task on the integrated server and blocks the client thread for up to 15 seconds.
     * A timeout or an exception inside the task comes back out of Future.get as an exception.
     */
    private static void server(Minecraft mc, Runnable task) throws Exception {
        mc.func_71401_C().func_152344_a(task).get(15, TimeUnit.SECONDS);
    }

    /**
     * Moves to stage s and restarts both the per-stage wait counter and the tick budget.
     */
    private static void next(int s) {
        stage = s;
        settled = 0;
        age = 0;
    }

    /**
     * A full cell is one whose block is a BlockProgrammablePortholeBlock. Only these cells get
     * their join direction changed by the scenario.
     */
    private static boolean full(Cell c) {
        return c.state.func_177230_c() instanceof BlockProgrammablePortholeBlock;
    }

    /**
     * Selects cells whose block is a BlockProgrammableWall. Only these go through the retained
     * porthole checks; the rest are handled as glass in geometry().
     */
    private static boolean porthole(Cell c) {
        return c.state.func_177230_c() instanceof BlockProgrammableWall;
    }

    /**
     * Reads one compressed NBT compound from the file. try-with-resources closes the stream even
     * when parsing fails.
     */
    private static NBTTagCompound read(Path p) throws IOException {
        try (InputStream in = Files.newInputStream(p)) {
            return CompressedStreamTools.func_74796_a(in);
        }
    }

    /**
     * Parses rows.tsv under the directory given by the evmevel.savedPortholeJoinDir property. That
     * property must be set, or Paths.get receives null.
     */
    private static void load() throws Exception {
        Path root = Paths.get(System.getProperty("evmevel.savedPortholeJoinDir"));
        for (String line : Files.readAllLines(root.resolve("rows.tsv"))) {
            String[] a = line.split("\\t");
            // Each line needs exactly five tab-separated fields: x, y, z, block name, metadata. A
            // blank line yields one field and fails here. The size test runs before adding, so a
            // 129th row is rejected.
            need(a.length == 5 && CELLS.size() < 128, "bounded saved descriptor");
            BlockPos pos = new BlockPos(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            Block block = Block.func_149684_b(a[3]);
            // Only wall-family or glass-family blocks are accepted; an unknown name gives null and
            // fails the same check.
            need(block != null && (block instanceof BlockProgrammableWall
                || block instanceof BlockProgrammableGlass), "strict saved family " + a[3]);
            // Tile data comes from tiles/x_y_z.dat. For example, the row -162, 83, 153 reads
            // tiles/-162_83_153.dat.
            CELLS.add(new Cell(pos, block.func_176203_a(Integer.parseInt(a[4])),
                read(root.resolve("tiles/" + a[0] + "_" + a[1] + "_" + a[2] + ".dat"))));
        }
        // Every row has been parsed, so the whole file must hold exactly 18 rows.
        need(CELLS.size() == 18, "saved6full+6thin+6Glass");
    }

    /**
     * Casts the client tile at the cell. It throws ClassCastException for a tile of another type,
     * so callers pass only wall-family cells.
     */
    private static TileEntityAnimatedScreenSelector wall(Minecraft mc, Cell c) {
        return (TileEntityAnimatedScreenSelector)mc.field_71441_e.func_175625_s(c.pos);
    }

    /**
     * True only when every cell has a TextureJoinOwner tile whose direction is the given one for
     * full cells and 2 for all others. A missing tile makes it false.
     */
    private static boolean policies(Minecraft mc, int direction) {
        for (Cell c : CELLS) {
            TileEntity raw = mc.field_71441_e.func_175625_s(c.pos);
            if (!(raw instanceof TextureJoinOwner)
                    || ((TextureJoinOwner)raw).textureJoin().direction != (full(c) ? direction : 2))
                return false;
        }
        return true;
    }

    /**
     * Client-side checks come first and are cheap, so the blocking server round trip happens only
     * once the local player already matches.
     */
    private static boolean ready(Minecraft mc, boolean sneak) throws Exception {
        if (mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
                || mc.field_71439_g.field_71071_by.field_70461_c != 0
                || mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.DUPLIFIER
                || !mc.field_71439_g.func_184592_cb().func_190926_b() || mc.field_71439_g.func_70093_af() != sneak)
            return false;
        // A one-element array carries the result out of the lambda, which cannot assign a local
        // variable.
        final boolean[] valid = new boolean[]{false};
        server(mc, () -> {
            EntityPlayerMP p = actor(mc);
            valid[0] = p.field_71134_c.func_73081_b() == GameType.SURVIVAL
                && p.field_71071_by.field_70461_c == 0
                && p.func_184614_ca().func_77973_b() == ModItems.DUPLIFIER
                && p.func_70093_af() == sneak
                && p.func_174791_d().func_72436_e(mc.field_71439_g.func_174791_d()) < 0.04D;
        });
        return valid[0];
    }

    /**
     * Presses or releases the sneak key binding as if held, so the player's sneaking state follows
     * on later ticks.
     */
    private static void sneak(Minecraft mc, boolean value) {
        KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), value);
    }

    /**
     * Aims the player at a point on the target block's shape and then goes through the normal pick
     * and right-click path. It fails unless the pick lands on the target and the click reports
     * SUCCESS.
     */
    private static void use(Minecraft mc, BlockPos at) {
        AxisAlignedBB bounds = mc.field_71441_e.func_180495_p(at).func_185900_c(mc.field_71441_e, at);
        // Chooses the x face nearer the player. From x -158.5 against BASE x -162, the test -158.5
        // < -161.5 is false, so the maximum-x face is used.
        double side = mc.field_71439_g.field_70165_t < at.func_177958_n() + 0.5D ? bounds.field_72340_a : bounds.field_72336_d;
        // The point sits 0.12 above the block's bottom and 0.12 into its z extent, so it lies on
        // the chosen face rather than on an edge.
        Vec3d point = new Vec3d(at.func_177958_n() + side, at.func_177956_o() + 0.12D, at.func_177952_p() + 0.12D);
        Vec3d eye = mc.field_71439_g.func_174824_e(1.0F), d = point.func_178788_d(eye);
        // Aim the player at the chosen point so the ordinary pick hits the target block
        mc.field_71439_g.field_70177_z = (float)Math.toDegrees(Math.atan2(-d.field_72450_a, d.field_72449_c));
        mc.field_71439_g.field_70125_A = (float)-Math.toDegrees(Math.atan2(d.field_72448_b,
            Math.sqrt(d.field_72450_a * d.field_72450_a + d.field_72449_c * d.field_72449_c)));
        // Recomputes the pick from the new rotation this tick, so the hit result read next
        // reflects the aim just set.
        mc.field_71460_t.func_78473_a(1.0F);
        RayTraceResult hit = mc.field_71476_x;
        // A missing hit, an entity hit, or a neighbouring block all fail here with the eye
        // position for diagnosis.
        need(hit != null && hit.field_72313_a == RayTraceResult.Type.BLOCK && hit.func_178782_a().equals(at),
            "ordinary pick expected=" + at + " actual=" + hit + " eye=" + eye);
        // The click reuses the side and hit vector from the pick, so the server receives the same
        // hit data a real click would produce.
        need(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, at,
            hit.field_178784_b, hit.field_72307_f, EnumHand.MAIN_HAND) == EnumActionResult.SUCCESS, "actual Duplifier use");
    }

    /**
     * True when PortholeRetained.handles accepts the tile of every wall-family cell.
     */
    private static boolean retainedReady(Minecraft mc) {
        for (Cell c : CELLS)
            if (porthole(c) && !PortholeRetained.handles(wall(mc, c))) return false;
        return true;
    }

    /**
     * Logs, for each full cell, its metadata, join direction and porthole group extent with
     * origin, written as columns x rows @ minAxis/minY.
     */
    private static void snapshot(Minecraft mc, String label) {
        StringBuilder out = new StringBuilder(label);
        for (Cell c : CELLS) if (full(c)) {
            TileEntityAnimatedScreenSelector t = wall(mc, c);
            TEAnimatedScreenSelector.PortholeGroup g = TEAnimatedScreenSelector.portholeGroup(t, c.state);
            out.append(" ").append(c.pos).append(" meta")
                .append(c.state.func_177230_c().func_176201_c(c.state))
                .append(" policy").append(t.textureJoin().direction).append("=")
                .append(g.columns).append('x').append(g.rows).append('@')
                .append(g.minAxis).append('/').append(g.minY);
        }
        System.out.println("[evmevel][reprolab] saved-porthole snapshot " + out);
    }

    // Position relative to the scene origin used by the detached oracle world
    private static BlockPos local(BlockPos world) {
        // For BASE (-162, 83, 153), this gives (6, 3, 9).
        return world.func_177973_b(new BlockPos(-168, 80, 144));
    }
    /**
     * Soft failures collected by compare() during one geometry() call. They are cleared at its
     * start and reported together at its end.
     */
    private static final List<String> DIFFERENCES = new ArrayList<String>();

    /**
     * Soft assertion. It counts the check and records the message instead of throwing, so one
     * geometry() pass can report every mismatch.
     */
    private static void compare(boolean same, String why) {
        checks++;
        if (!same) DIFFERENCES.add(why);
    }

    /**
     * A fullDirection of -1 means extents are taken from the oracle. Otherwise full cells must
     * show the fixed extent for that direction, while other wall cells use direction 2.
     */
    private static void geometry(Minecraft mc, int fullDirection) throws Exception {
        DIFFERENCES.clear();
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        for (Cell c : CELLS) {
            // Each cell's current client tile state is serialised, and its x/y/z tags are
            // rewritten to local coordinates so the oracle tile loads at the matching position.
            NBTTagCompound n = mc.field_71441_e.func_175625_s(c.pos).func_189515_b(new NBTTagCompound());
            BlockPos at = local(c.pos);
            n.func_74768_a("x", at.func_177958_n());
            n.func_74768_a("y", at.func_177956_o());
            n.func_74768_a("z", at.func_177952_p());
            cells.add(new VehicleStructure.Cell(at, c.state, n));
        }
        // The oracle is built fresh from the same tiles on every call, so its groups give a cold
        // result to compare with the warm groups in the live world.
        VehicleWorld oracle = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
        try {
            for (Cell c : CELLS) {
                TileEntity raw = mc.field_71441_e.func_175625_s(c.pos);
                if (porthole(c)) {
                    TileEntityAnimatedScreenSelector t = (TileEntityAnimatedScreenSelector)raw;
                    TEAnimatedScreenSelector.PortholeGroup g
                        = TEAnimatedScreenSelector.portholeGroup(t, c.state);
                    // Only full cells follow the stage's direction. The other wall-family cells
                    // are expected to stay on direction 2.
                    int direction = full(c) ? fullDirection : 2;
                    TEAnimatedScreenSelector.PortholeGroup expected
                        = TEAnimatedScreenSelector.portholeGroup(
                            (TileEntityAnimatedScreenSelector)oracle.func_175625_s(local(c.pos)), c.state);
                    // With direction 3 the group must be 3 columns by 1 row, and with 2 it must be
                    // 1 by 2. For example, geometry(mc, 3) expects 3x1 on full cells and 1x2 on
                    // the rest.
                    compare(g.columns == (direction < 0 ? expected.columns : direction == 3 ? 3 : 1)
                        && g.rows == (direction < 0 ? expected.rows : direction == 3 ? 1 : 2),
                        "actual group extent " + c.pos + " policy=" + t.textureJoin().direction
                            + " got=" + g.columns + "x" + g.rows);
                    // Surfaces captured from the live tile are compared with those captured from
                    // the oracle's tile at the same local position.
                    PortholeRetainedGeometry.Surfaces m
                        = PortholeRetainedGeometry.capture(t, c.state);
                    PortholeRetainedGeometry.Surfaces fresh = PortholeRetainedGeometry.capture(
                        (TileEntityAnimatedScreenSelector)oracle.func_175625_s(local(c.pos)), c.state);
                    compare(m.housing.sameGeometry(fresh.housing)
                        && m.pane.sameGeometry(fresh.pane),
                        "warm vs cold emitted housing/rim/pane " + c.pos);
                } else {
                    // Glass cells are checked with need(), not compare(), so a wrong glass layout
                    // stops the run at once.
                    GlassSurfaceGroups.Layout g = GlassSurfaceGroups.frameLayout((TileEntityProgrammableGlass)raw);
                    need(g.columns == 1 && g.rows == 2, "original Glass vertical group retained " + c.pos);
                }
            }
            // OWNERS is read by reflection, and the map is looked up with the live tile object as
            // its key.
            Field field = PortholeRetained.class.getDeclaredField("OWNERS");
            field.setAccessible(true);
            Map<?, ?> owners = (Map<?, ?>)field.get(null);
            // Identity semantics ensure each retained group object is checked once, even when
            // several cells share it.
            Set<PortholeRetained.Group> groups = Collections.newSetFromMap(
                new IdentityHashMap<PortholeRetained.Group, Boolean>());
            for (Cell c : CELLS) if (porthole(c)) {
                PortholeRetained.Owner owner = (PortholeRetained.Owner)owners.get(mc.field_71441_e.func_175625_s(c.pos));
                // Fails fast for a missing owner, so the later dereferences of owner.housing and
                // owner.pane cannot meet null.
                need(owner != null && owner.ready() && owner.section.admittedReady,
                    "actual retained owner admitted " + c.pos);
                if (owner.housing != null) groups.add(owner.housing);
                if (owner.pane != null) groups.add(owner.pane);
            }
            // For each group, the expected records are rebuilt from the oracle's copy of each
            // member and compared with the retained CPU records and with the GPU buffer contents.
            for (PortholeRetained.Group group : groups) {
                List<PortholeRetained.Piece> pieces = new ArrayList<PortholeRetained.Piece>();
                for (PortholeRetained.Owner member : group.members) {
                    TileEntityAnimatedScreenSelector fresh
                        = (TileEntityAnimatedScreenSelector)oracle.func_175625_s(local(member.pos));
                    need(fresh != null, "all retained originals belong to exact scene " + member.pos);
                    PortholeRetainedGeometry.Surfaces m
                        = PortholeRetainedGeometry.capture(fresh, member.state);
                    pieces.add(new PortholeRetained.Piece(member,
                        group.key.kind == 0 ? m.housing : m.pane, m.rotation));
                }
                // Kind 0 groups take the housing surfaces and all other kinds take the pane,
                // matching the selection in the loop above.
                int[] expected = PortholeRetained.capture(group.key, pieces, group.format, group.origin);
                int[] actual = group.recordCopy();
                compare(Arrays.equals(actual, expected),
                    "uploaded group records equal cold per-member emission kind=" + group.key.kind
                        + " members=" + group.members.size());
                // Read the uploaded vertex buffer back and restore the previous array buffer binding
                IntBuffer gpu = BufferUtils.createIntBuffer(actual.length);
                // The current binding is saved first, so the finally block can rebind it even if
                // the read throws.
                int before = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
                group.buffer.func_177359_a();
                try { GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, gpu); }
                finally { GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, before); }
                int[] copied = new int[actual.length];
                gpu.get(copied);
                // A GPU/CPU mismatch is a hard failure. A mismatch against the fresh emission is
                // only recorded on the next check.
                need(Arrays.equals(actual, copied), "GPU upload matches its retained CPU records kind="
                    + group.key.kind);
                compare(Arrays.equals(expected, copied),
                    "actual GPU records equal fresh per-member emission kind=" + group.key.kind
                        + " members=" + group.members.size());
            }
            // At most 12 differences are printed, but the failure message below carries the full
            // list.
            if (!DIFFERENCES.isEmpty())
                System.out.println("[evmevel][reprolab] saved-porthole geometry-differences count="
                    + DIFFERENCES.size() + " details=" + DIFFERENCES.subList(0, Math.min(12, DIFFERENCES.size())));
            need(DIFFERENCES.isEmpty(), "warm CPU/GPU original-group differences " + DIFFERENCES);
        } finally {
            // Runs even when a check throws, so the oracle's cache entries are released on every
            // exit path.
            PortholeGroupCache.unload(oracle);
            GlassSurfaceGroups.unload(oracle);
        }
    }

    /**
     * Runs one scenario step. It returns true once everything has passed, false while waiting, and
     * throws on any broken rule.
     */
    static boolean tick(Minecraft mc, File out) throws Exception {
        if (complete) return true;
        // The work bounds are checked on every tick, including waiting ticks, so a spike at any
        // point fails the run.
        maxExamined = Math.max(maxExamined, PortholeRetained.lastExaminedInvalidations);
        need(PortholeRetained.lastExaminedInvalidations <= 256
            && PortholeRetained.lastSectionRebuilds <= 8, "bounded examined-key and actual rebuild work");
        // The budget applies per stage because next() resets age; 359 ticks in one stage is the
        // limit.
        need(++age < 360, "bounded actual interaction/render wait held=" + mc.field_71439_g.func_184614_ca()
            + " pos=" + mc.field_71439_g.func_174791_d() + " diagnostics=" + PortholeRetained.diagnostics());
        // Two client options are forced on every tick, so nothing changed during the run can alter
        // them.
        mc.field_71474_y.field_82881_y = false;
        mc.field_71474_y.field_151451_c = 6;
        if (stage == 0) {
            load();
            // The client side is put into the same state that ready() later checks: survival, slot
            // 0, not sneaking.
            mc.field_71442_b.func_78746_a(GameType.SURVIVAL);
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            sneak(mc, false);
            final NBTTagCompound tool = read(Paths.get(System.getProperty("evmevel.savedPortholeJoinDir"), "duplifier.dat"));
            server(mc, () -> {
                EntityPlayerMP p = actor(mc);
                p.field_71134_c.func_73076_a(GameType.SURVIVAL);
                p.field_71071_by.func_174888_l();
                p.field_71071_by.field_70461_c = 0;
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(tool));
                p.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
                p.field_71069_bz.func_75142_b();
                // Clears the box from BASE+(-4,-1,-8) to BASE+(7,4,4), which is y 82 to 87. It
                // lays a stone floor at y 82 and sets air above it before the cells are placed.
                for (BlockPos pos : BlockPos.func_177980_a(BASE.func_177982_a(-4, -1, -8), BASE.func_177982_a(7, 4, 4)))
                    if (pos.func_177956_o() == 82) p.field_70170_p.func_180501_a(pos, Blocks.field_150348_b.func_176223_P(), 3);
                    else p.field_70170_p.func_175698_g(pos);
                for (Cell c : CELLS) {
                    p.field_70170_p.func_180501_a(c.pos, c.state, 3);
                    // Each placed tile loads the saved NBT, and the block update that follows
                    // pushes the new state to the client.
                    p.field_70170_p.func_175625_s(c.pos).func_145839_a(c.data.func_74737_b());
                    p.field_70170_p.func_184138_a(c.pos, c.state, c.state, 3);
                }
                // The player is placed east of BASE facing west, where stages 5 to 12 expect it.
                p.field_71135_a.func_147364_a(-158.5D, 83.0D, 153.5D, 90.0F, 8.0F);
            });
            listener = new WorldRenderListener() {
                @Override public void func_147585_a(int x0,int y0,int z0,int x1,int y1,int z1) {
                    // Range updates are ignored until stage 5. The corners may arrive in either
                    // order, and the box test includes its bounds.
                    if (stage < 5) return;
                    for (Cell c : CELLS) if (full(c) && c.pos.func_177958_n() >= Math.min(x0,x1)
                        && c.pos.func_177958_n() <= Math.max(x0,x1) && c.pos.func_177956_o() >= Math.min(y0,y1)
                        && c.pos.func_177956_o() <= Math.max(y0,y1) && c.pos.func_177952_p() >= Math.min(z0,z1)
                        && c.pos.func_177952_p() <= Math.max(z0,z1)) DIRTY.add(c.pos);
                }
            };
            mc.field_71441_e.func_72954_a(listener);
            next(1);
        } else if (stage == 1) {
            // The saved scene must settle on direction 2 for every cell, with the player ready and
            // all owners handled, for 30 ticks.
            if (policies(mc, 2) && ready(mc, false) && retainedReady(mc) && ++settled >= 30) {
                snapshot(mc, "saved-cold-Vertical");
                // The scene must have caused at least one absent lighting invalidation key before
                // the cold geometry check counts as a pass.
                need(PortholeRetained.absentInvalidations > 0L,
                    "scene exercised absent lighting invalidation keys");
                System.out.println("[evmevel][reprolab] saved-porthole retained-queue PASS maxExamined="
                    + maxExamined + " absent=" + PortholeRetained.absentInvalidations
                    + " actualBuilds=" + PortholeRetained.builds);
                geometry(mc, 2);
                // Full cells are switched to direction 3 on the server, and the player is moved
                // west of SOURCE for the next use.
                server(mc, () -> {
                    for (Cell c : CELLS) if (full(c)) ((TextureJoinOwner)actor(mc).field_70170_p.func_175625_s(c.pos))
                        .setTextureJoin(new TextureJoinSettings(3, 0));
                    actor(mc).field_71135_a.func_147364_a(-164.5D, 83.0D, 150.5D, -90.0F, 8.0F);
                });
                next(2);
            }
        } else if (stage == 2) {
            if (policies(mc, 3) && ready(mc, false) && retainedReady(mc) && ++settled >= 20) {
                snapshot(mc, "warm-Horizontal");
                geometry(mc, 3);
                // Sneaking starts here and is held until stage 4, so the stage 3 use is made while
                // sneaking.
                sneak(mc, true);
                next(3);
            }
        } else if (stage == 3) {
            // Waits until both sides agree the player is sneaking and positioned before clicking
            // SOURCE.
            if (!ready(mc, true)) return false;
            use(mc, SOURCE);
            next(4);
        } else if (stage == 4) {
            // Waits until the held Duplifier carries a saved texture join policy with Direction 2.
            // A missing compound also keeps the stage waiting.
            NBTTagCompound settings = mc.field_71439_g.func_184614_ca().func_179543_a("DuplifierSettings");
            if (settings == null || settings.func_74775_l("texture_join_policy").func_74762_e("Direction") != 2) return false;
            // The stored apply options must be connected on, respect joins off, and ignore
            // directionality on.
            need(DuplifierApplyOptions.connected(mc.field_71439_g.func_184614_ca())
                && !DuplifierApplyOptions.respectJoins(mc.field_71439_g.func_184614_ca())
                && DuplifierApplyOptions.ignoreDirectionality(mc.field_71439_g.func_184614_ca()),
                "saved connected/ignore/respect options");
            sneak(mc, false);
            server(mc, () -> actor(mc).field_71135_a.func_147364_a(-158.5D, 83.0D, 153.5D, 90.0F, 8.0F));
            next(5);
        } else if (stage == 5) {
            // Waits for the teleport to reach the client and for sneaking to stop before clicking
            // BASE.
            if (!ready(mc, false)) return false;
            // Render marks from waiting in stage 5 are dropped, so DIRTY counts only updates that
            // follow the use.
            DIRTY.clear();
            next(6);
            use(mc, BASE);
        } else if (stage == 6) {
            // After 30 settled ticks the server count of full cells now on direction 2 is taken.
            if (++settled < 30) return false;
            int[] changed = new int[]{0};
            server(mc, () -> { for (Cell c : CELLS) if (full(c)
                && ((TextureJoinOwner)actor(mc).field_70170_p.func_175625_s(c.pos)).textureJoin().direction == 2) changed[0]++; });
            snapshot(mc, "after-real-Duplifier");
            System.out.println("[evmevel][reprolab] saved-porthole applied count="
                + changed[0] + "/6 clientDirty=" + DIRTY.size());
            firstApplied = changed[0];
            // Two or six changed cells are accepted here; stage 9 later requires six.
            need(firstApplied == 2 || firstApplied == 6,
                "exact original selected population changed=" + firstApplied);
            // If owners are not ready yet, the stage returns and the count and snapshot are redone
            // on later ticks, overwriting firstApplied.
            if (!retainedReady(mc)) return false;
            // Direction -1 takes group extents from the oracle, because the cells may now hold
            // mixed directions.
            geometry(mc, -1);
            next(8);
        } else if (stage == 8) {
            // Waits until the player is ready, then applies the Duplifier to the cell above BASE.
            if (!ready(mc, false)) return false;
            use(mc, BASE.func_177984_a());
            next(9);
        } else if (stage == 9) {
            if (policies(mc, 2) && retainedReady(mc) && ++settled >= 30) {
                snapshot(mc, "after-upper-original-copy-all-Vertical");
                geometry(mc, 2);
                // The stage 6 result is checked only now, after the upper use has brought every
                // cell to direction 2.
                need(firstApplied == 6, "connected selection must ignore unused full-depth metadata; first selected=" + firstApplied + "/6");
                server(mc, () -> {
                    for (Cell c : CELLS) if (full(c)) ((TextureJoinOwner)actor(mc).field_70170_p.func_175625_s(c.pos))
                        .setTextureJoin(new TextureJoinSettings(3, 0));
                    // Connected mode is turned off on the server copy of the tool, and the
                    // container is synced so the client sees the change.
                    DuplifierApplyOptions.setConnected(actor(mc).func_184614_ca(), false);
                    actor(mc).field_71069_bz.func_75142_b();
                });
                next(10);
            }
        } else if (stage == 10) {
            // Waits until the client sees both the direction reset and the tool's connected flag
            // off.
            if (policies(mc, 3) && retainedReady(mc) && ready(mc, false)
                && !DuplifierApplyOptions.connected(mc.field_71439_g.func_184614_ca()) && ++settled >= 20) {
                geometry(mc, 3);
                use(mc, BASE);
                next(11);
            }
        } else if (stage == 11) {
            // The casts assume that BASE and the cell above it hold wall-family tiles.
            TileEntityAnimatedScreenSelector lower = (TileEntityAnimatedScreenSelector)mc.field_71441_e.func_175625_s(BASE);
            TileEntityAnimatedScreenSelector upper = (TileEntityAnimatedScreenSelector)mc.field_71441_e.func_175625_s(BASE.func_177984_a());
            // With connected mode off, only the clicked lower cell returns to direction 2 while
            // the upper cell keeps direction 3.
            if (lower.textureJoin().direction == 2 && upper.textureJoin().direction == 3
                && retainedReady(mc) && ++settled >= 20) {
                snapshot(mc, "single-lower-Vertical-upper-Horizontal");
                geometry(mc, -1);
                use(mc, BASE.func_177984_a());
                next(12);
            }
        } else if (stage == 12) {
            TileEntityAnimatedScreenSelector lower = (TileEntityAnimatedScreenSelector)mc.field_71441_e.func_175625_s(BASE);
            TileEntityAnimatedScreenSelector upper = (TileEntityAnimatedScreenSelector)mc.field_71441_e.func_175625_s(BASE.func_177984_a());
            // Once the upper cell is also used, both cells must show direction 2 and the lower
            // cell's group must match the oracle again.
            if (lower.textureJoin().direction == 2 && upper.textureJoin().direction == 2
                && retainedReady(mc) && ++settled >= 30) {
                snapshot(mc, "single-upper-Vertical-original-lower-must-refresh");
                geometry(mc, -1);
                // A client option is switched on before the screenshot stage and switched off
                // again after the capture.
                mc.field_71474_y.field_74319_N = true;
                next(7);
            }
        } else if (stage == 7) {
            // Waits 5 ticks before the capture.
            if (++settled < 5) return false;
            // The framebuffer is written as a PNG into the output directory passed to tick().
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()),
                "png", new File(out, "directional_join_saved_porthole.png"));
            mc.field_71474_y.field_74319_N = false;
            // The listener is removed before completion, so DIRTY stops growing once the run is
            // over.
            mc.field_71441_e.func_72848_b(listener);
            complete = true;
            System.out.println("[evmevel][reprolab] saved-porthole-joins PASS checks=" + checks
                + " exact3x2/metadata3-7/allOriginals/realDuplifier/warmCPU/GPU");
            System.out.println("[evmevel][reprolab] directional-join-regression PASS saved3x2 actual retained records");
            System.out.println("[evmevel][reprolab] directional-join-player PASS saved3x2 checks=" + checks);
            return true;
        }
        return false;
    }
}
