/*
 * Runs a tick-driven, in-game check that the Duplifier, used by a real Survival player, captures a
 * texture-join policy from a source block and applies it to three joined members. The check
 * repeats for each block family. tick advances a stage machine: build the scene, wait for client
 * and server to agree, sneak-use the source to capture, move, use a member, verify the policy on
 * both sides plus render dirtying, then screenshot. Static state (stage, age, settled, family,
 * DIRTY, listener) carries progress between ticks. need counts every check and throws with context
 * on failure.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.items.DuplifierApplyOptions;
import com.evmevel.items.ModItems;
import com.evmevel.surface.TextureJoinOwner;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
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
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;

final class DirectionalJoinPlayerChecks {
    /**
     * The three members sit at BASE x+0..2, and the source sits two blocks west of the first
     * member.
     */
    private static final BlockPos BASE = new BlockPos(240, 100, 240);
    private static final BlockPos SOURCE = BASE.func_177982_a(-2, 0, 0);
    /**
     * Indexed by family; each entry is a block registry path under "evmevel:" and also names the
     * screenshot file.
     */
    private static final String[] FAMILIES = {"programmable_porthole_wall",
            "programmable_porthole_block", "programmable_glass"};
    /**
     * Filled only by the world listener during stage 5, and cleared just before the stage-4 use.
     */
    private static final Set<BlockPos> DIRTY = new HashSet<>();

    /**
     * stage selects the branch in tick, and age counts ticks since the last next() call.
     */
    private static int stage;
    private static int age;
    private static int family;
    /**
     * settled counts ticks after a stage's wait condition first held; checks counts every need
     * call.
     */
    private static int settled;
    private static int checks;
    private static WorldRenderListener listener;

    /**
     * Finds the server-side player by the client player's UUID, so it must run on the server
     * thread, as it does inside server lambdas.
     */
    private static EntityPlayerMP actor(Minecraft minecraft) {
        return minecraft.func_71401_C().func_184103_al()
                .func_177451_a(minecraft.field_71439_g.func_110124_au());
    }

    private static void server(Minecraft minecraft, Runnable action) throws Exception {
        // Blocks the client thread for up to 15 seconds. A need failing inside the action comes
        // back as an ExecutionException, and a slow server gives a TimeoutException.
        minecraft.func_71401_C().func_152344_a(action).get(15L, TimeUnit.SECONDS);
    }

    /**
     * checks grows even when the condition holds, so the final count is the number of assertions
     * evaluated.
     */
    private static void need(boolean condition, String message) {
        checks++;
        if (!condition)
            throw new IllegalStateException("Directional Duplifier family=" + FAMILIES[family]
                    + " stage=" + stage + " age=" + age + ": " + message);
    }

    /**
     * Resetting age here makes the 240-tick limit apply to each stage separately.
     */
    private static void next(int value) { stage = value; settled = 0; age = 0; }
    private static BlockPos at(int x) { return BASE.func_177965_g(x); }

    private static TextureJoinOwner owner(Minecraft minecraft, BlockPos position) {
        TileEntity value = minecraft.field_71441_e.func_175625_s(position);
        return value instanceof TextureJoinOwner ? (TextureJoinOwner) value : null;
    }

    /**
     * True only when all three members have a join owner whose direction equals the argument.
     */
    private static boolean policies(Minecraft minecraft, int direction) {
        for (int x = 0; x < 3; x++)
            if (owner(minecraft, at(x)) == null || owner(minecraft, at(x)).textureJoin().direction != direction)
                return false;
        return true;
    }

    private static boolean synchronizedPlayer(Minecraft minecraft, boolean sneaking) throws Exception {
        // Client-side conditions are checked first, so the blocking server round trip happens only
        // when the client already matches.
        if (minecraft.field_71442_b.func_178889_l() != GameType.SURVIVAL
                || minecraft.field_71439_g.field_71071_by.field_70461_c != 0
                || minecraft.field_71439_g.func_184614_ca().func_77973_b() != ModItems.DUPLIFIER
                || !minecraft.field_71439_g.func_184592_cb().func_190926_b()
                || minecraft.field_71439_g.func_70093_af() != sneaking)
            return false;
        // A one-element array lets the server lambda hand its result back.
        boolean[] valid = {false};
        server(minecraft, () -> {
            EntityPlayerMP player = actor(minecraft);
            valid[0] = player.field_71134_c.func_73081_b() == GameType.SURVIVAL
                    && player.field_71071_by.field_70461_c == 0
                    && player.func_184614_ca().func_77973_b() == ModItems.DUPLIFIER
                    && player.func_184592_cb().func_190926_b()
                    && player.func_70093_af() == sneaking
                    && player.func_174791_d().func_72436_e(minecraft.field_71439_g.func_174791_d()) < 0.04D;
        });
        return valid[0];
    }

    private static void sneak(Minecraft minecraft, boolean value) {
        // Presses or releases the sneak key binding by key code, so the client reports sneaking
        // the same way a real key press would.
        KeyBinding.func_74510_a(minecraft.field_71474_y.field_74311_E.func_151463_i(), value);
    }

    private static void use(Minecraft minecraft, BlockPos position) {
        // Family 1 is aimed at the plane z+1 of the block; the other families are aimed at
        // z+0.625.
        final double depth = family == 1 ? 1.0D : 0.625D;
        Vec3d target = new Vec3d(position.func_177958_n() + 0.12D,
                position.func_177956_o() + 0.12D, position.func_177952_p() + depth);
        Vec3d eye = minecraft.field_71439_g.func_174824_e(1.0F);
        Vec3d vector = target.func_178788_d(eye);
        // Yaw is atan2(-dx, dz) in degrees. With the target straight north (dx 0, dz -2), this
        // gives ±180, facing north.
        minecraft.field_71439_g.field_70177_z =
                (float) Math.toDegrees(Math.atan2(-vector.field_72450_a, vector.field_72449_c));
        minecraft.field_71439_g.field_70125_A = (float) -Math.toDegrees(Math.atan2(vector.field_72448_b,
                Math.sqrt(vector.field_72450_a * vector.field_72450_a
                        + vector.field_72449_c * vector.field_72449_c)));
        // Refreshes the client's pick result from the new angles, so hit reflects this aim rather
        // than the last frame.
        minecraft.field_71460_t.func_78473_a(1.0F);
        RayTraceResult hit = minecraft.field_71476_x;
        need(hit != null && hit.field_72313_a == RayTraceResult.Type.BLOCK
                && position.equals(hit.func_178782_a()), "fresh vanilla pick target=" + position + " actual=" + hit);
        // The use goes through the client controller with the real hit face and vector, so the
        // server receives a normal use packet.
        need(minecraft.field_71442_b.func_187099_a(minecraft.field_71439_g, minecraft.field_71441_e,
                position, hit.field_178784_b, hit.field_72307_f, EnumHand.MAIN_HAND)
                == EnumActionResult.SUCCESS, "real Duplifier use packet");
    }

    private static void setup(Minecraft minecraft) throws Exception {
        // Client and server are both put in Survival, slot 0, not sneaking and not flying.
        // Synchronized checks in later stages depend on this.
        minecraft.field_71442_b.func_78746_a(GameType.SURVIVAL);
        minecraft.field_71439_g.field_71071_by.field_70461_c = 0;
        sneak(minecraft, false);
        server(minecraft, () -> {
            EntityPlayerMP player = actor(minecraft);
            player.field_71134_c.func_73076_a(GameType.SURVIVAL);
            player.field_71075_bZ.field_75100_b = false;
            player.field_71075_bZ.field_75101_c = false;
            player.func_71016_p();
            player.field_71071_by.func_174888_l();
            player.field_71071_by.field_70461_c = 0;
            // The Duplifier is given with connected and respect-joins options both enabled.
            ItemStack tool = new ItemStack(ModItems.DUPLIFIER);
            DuplifierApplyOptions.setConnected(tool, true);
            DuplifierApplyOptions.setRespectJoins(tool, true);
            player.func_184611_a(EnumHand.MAIN_HAND, tool);
            player.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
            player.field_71069_bz.func_75142_b();
            // Lays stone one block below over x -4..5 and z -1..5, and clears three layers above
            // it, so each family starts from the same empty platform.
            for (int x = -4; x <= 5; x++) for (int z = -1; z <= 5; z++) {
                player.field_70170_p.func_180501_a(BASE.func_177982_a(x, -1, z),
                        Blocks.field_150348_b.func_176223_P(), 3);
                for (int y = 0; y < 3; y++) player.field_70170_p.func_175698_g(BASE.func_177982_a(x, y, z));
            }
            Block block = Block.func_149684_b("evmevel:" + FAMILIES[family]);
            // Member -1 is the source, placed with direction 4; members 0..2 get direction 3,
            // which stages 1 and 5 test for.
            for (int member = -1; member < 3; member++) {
                BlockPos position = member < 0 ? SOURCE : at(member);
                IBlockState state = block.func_176223_P();
                player.field_70170_p.func_180501_a(position, state, 3);
                ((TextureJoinOwner) player.field_70170_p.func_175625_s(position)).setTextureJoin(
                        new TextureJoinSettings(member < 0 ? 4 : 3, 0));
            }
            // Puts the player above the source, three blocks south of it, facing north toward the
            // blocks.
            player.field_71135_a.func_147364_a(SOURCE.func_177958_n() + 0.5D, BASE.func_177956_o(),
                    BASE.func_177952_p() + 3, 180.0F, 0.0F);
        });
        // The listener is registered once across all families and removed only after the last
        // family passes.
        if (listener == null) {
            // Records the members whose render region is marked dirty once the copied policy reaches the client.
            listener = new WorldRenderListener() {
                @Override public void func_147585_a(int x0, int y0, int z0, int x1, int y1, int z1) {
                    // Only stage 5 records, so dirtying from setup or from the capture use is
                    // ignored.
                    if (stage != 5) return;
                    for (int member = 0; member < 3; member++) {
                        BlockPos position = at(member);
                        // Corners are compared through min and max, so the range counts regardless
                        // of which corner is larger.
                        if (position.func_177958_n() >= Math.min(x0, x1) && position.func_177958_n() <= Math.max(x0, x1)
                                && position.func_177956_o() >= Math.min(y0, y1) && position.func_177956_o() <= Math.max(y0, y1)
                                && position.func_177952_p() >= Math.min(z0, z1) && position.func_177952_p() <= Math.max(z0, z1)
                                && owner(minecraft, position) != null
                                && owner(minecraft, position).textureJoin().direction == 4)
                            DIRTY.add(position);
                    }
                }
            };
            minecraft.field_71441_e.func_72954_a(listener);
        }
    }

    static boolean tick(Minecraft minecraft, File pool) throws Exception {
        // When this system property is set, every tick goes to the saved-porthole check instead.
        if (Boolean.getBoolean("evmevel.savedPortholeJoinsOnly"))
            return SavedPortholeJoinPlayerChecks.tick(minecraft, pool);

        minecraft.field_71474_y.field_82881_y = false;
        // These client settings are set again on every tick.
        minecraft.field_71474_y.field_151451_c = 6;
        age++;
        // Prints a progress line every 80 ticks while a stage waits.
        if (age % 80 == 0)
            System.out.println("[evmevel][reprolab] directional-duplifier waiting family=" + family
                    + " stage=" + stage + " age=" + age
                    + " mode=" + minecraft.field_71442_b.func_178889_l()
                    + " held=" + minecraft.field_71439_g.func_184614_ca()
                    + " position=" + minecraft.field_71439_g.func_174791_d()
                    + " sneak=" + minecraft.field_71439_g.func_70093_af());
        // Any stage still waiting at age 240 fails the run.
        need(age < 240, "bounded packet/state wait mode=" + minecraft.field_71442_b.func_178889_l()
                + " held=" + minecraft.field_71439_g.func_184614_ca()
                + " position=" + minecraft.field_71439_g.func_174791_d());

        // Regression checks run only here, once; later families restart at stage 1.
        if (stage == 0) { DirectionalJoinRegressionChecks.run(minecraft); setup(minecraft); next(1); return false; }
        if (stage == 1) {
            // Waits until the client sees the members at direction 3 and the source at direction
            // 4, and the player is synced and not sneaking. It then confirms the three-wide join
            // and presses sneak.
            if (!policies(minecraft, 3) || owner(minecraft, SOURCE) == null
                    || owner(minecraft, SOURCE).textureJoin().direction != 4
                    || !synchronizedPlayer(minecraft, false)) return false;
            warm(minecraft, true); sneak(minecraft, true); next(2); return false;
        }
        if (stage == 2) {
            if (!synchronizedPlayer(minecraft, true)) return false;
            // A sneaking use on the source captures its policy into the held tool.
            use(minecraft, SOURCE); next(3); return false;
        }
        if (stage == 3) {
            // Waits until the held tool's DuplifierSettings show the captured direction 4. The tag
            // is null until the server has synced it.
            NBTTagCompound copied = minecraft.field_71439_g.func_184614_ca()
                    .func_179543_a("DuplifierSettings");
            if (copied == null || copied.func_74775_l("texture_join_policy").func_74762_e("Direction") != 4)
                return false;
            sneak(minecraft, false);
            // Moves the player over the middle member, at x+1.5, for the apply step.
            server(minecraft, () -> actor(minecraft).field_71135_a.func_147364_a(
                    BASE.func_177958_n() + 1.5D, BASE.func_177956_o(), BASE.func_177952_p() + 3, 180.0F, 0.0F));
            next(4); return false;
        }
        if (stage == 4) {
            if (!synchronizedPlayer(minecraft, false)) return false;
            // DIRTY is cleared and the stage is set before the use, so render updates caused by
            // the server's reply are recorded.
            warm(minecraft, true); DIRTY.clear(); next(5); use(minecraft, BASE);
            return false;
        }
        if (stage == 5) {
            if (!policies(minecraft, 4)) return false;
            // After every member shows direction 4 on the client, 20 more ticks pass before
            // verification. settled is not reset if the policy later changes back.
            if (++settled < 20) return false;
            server(minecraft, () -> {
                // The server world is checked too, so a client-only change cannot pass.
                for (int x = 0; x < 3; x++)
                    need(((TextureJoinOwner) actor(minecraft).field_70170_p.func_175625_s(at(x)))
                            .textureJoin().direction == 4,
                            "actual server copied policy applied to each original horizontal member");
            });
            // DIRTY is a set, so three entries means each distinct member was dirtied at least
            // once.
            need(DIRTY.size() == 3, "each client member dirtied after new policy, got=" + DIRTY);
            // Every member must now render as an individual cell.
            warm(minecraft, false);
            // Hides the GUI and clears chat and toasts, so the later screenshot shows only the
            // world.
            minecraft.field_71474_y.field_74319_N = true;
            minecraft.field_71456_v.func_146158_b().func_146231_a(true);
            minecraft.func_193033_an().func_191788_b();
            next(6); return false;
        }
        if (stage == 6) {
            // Three ticks pass before the screenshot, and chat and toasts are cleared again.
            if (++settled < 3) return false;
            minecraft.field_71456_v.func_146158_b().func_146231_a(true);
            minecraft.func_193033_an().func_191788_b();
            // The GUI-hidden setting is saved and restored around the capture.
            boolean saved = minecraft.field_71474_y.field_74319_N;
            minecraft.field_71474_y.field_74319_N = true;
            ImageIO.write(ScreenShotHelper.func_186719_a(
                    minecraft.field_71443_c, minecraft.field_71440_d, minecraft.func_147110_a()),
                    "png", new File(pool, "directional_join_" + FAMILIES[family] + ".png"));
            minecraft.field_71474_y.field_74319_N = saved;
            System.out.println("[evmevel][reprolab] directional-duplifier PASS "
                    + FAMILIES[family] + " real Survival shiftcapture/apply original3 Horizontal\u2192NorthSouth postpacket dirty/unit emitted geometry");
            // After the last family, the listener is removed and true ends the run. Otherwise the
            // scene is rebuilt for the next family.
            family++;
            if (family == FAMILIES.length) {
                minecraft.field_71441_e.func_72848_b(listener);
                System.out.println("[evmevel][reprolab] directional-join-player PASS checks=" + checks);
                return true;
            }
            setup(minecraft); next(1);
        }
        return false;
    }

    /**
     * Checks each member's computed join on the client. expectJoined requires a 3x1 extent;
     * otherwise it requires 1x1 and an unjoined look.
     */
    private static void warm(Minecraft minecraft, boolean expectJoined) {
        for (int member = 0; member < 3; member++) {
            TileEntity tile = minecraft.field_71441_e.func_175625_s(at(member));
            IBlockState state = minecraft.field_71441_e.func_180495_p(at(member));
            // Porthole tiles are checked through their group and emitted geometry. Any other tile
            // is cast to programmable glass.
            if (tile instanceof TileEntityAnimatedScreenSelector) {
                TileEntityAnimatedScreenSelector selector = (TileEntityAnimatedScreenSelector) tile;
                TEAnimatedScreenSelector.PortholeGroup group =
                        TEAnimatedScreenSelector.portholeGroup(selector, state);
                need(group.columns == (expectJoined ? 3 : 1) && group.rows == 1,
                        "warm aperture extent cell=" + member
                                + " got=" + group.columns + "x" + group.rows);
                PortholeRetainedGeometry.Surfaces mesh = PortholeRetainedGeometry.capture(selector, state);
                // For unjoined portholes, the captured mesh is compared with a reference built for
                // one isolated cell with join settings (0,0), in a one-cell VehicleWorld at 8,8,8.
                if (!expectJoined) {
                    BlockPos canonical = new BlockPos(8, 8, 8);
                    TileEntityAnimatedScreenSelector isolated = new TileEntityAnimatedScreenSelector();
                    isolated.func_174878_a(canonical);
                    isolated.setTextureJoin(new TextureJoinSettings(0, 0));
                    VehicleWorld oracleWorld = new VehicleWorld(minecraft.field_71441_e,
                            VehicleStructure.display(Collections.singletonList(new VehicleStructure.Cell(
                            canonical, state, isolated.func_189515_b(new NBTTagCompound())))));
                    try {
                        PortholeRetainedGeometry.Surfaces oracle = PortholeRetainedGeometry.capture(
                                (TileEntityAnimatedScreenSelector) oracleWorld.func_175625_s(canonical), state);
                        need(mesh.housing.sameGeometry(oracle.housing) && mesh.pane.sameGeometry(oracle.pane),
                                "post-Duplifier actual emitted aperture/rims are individual cell=" + member);
                    } finally {
                        // Both caches drop entries for the temporary world, even when the
                        // comparison throws.
                        PortholeGroupCache.unload(oracleWorld);
                        GlassSurfaceGroups.unload(oracleWorld);
                    }
                }
            } else {
                TileEntityProgrammableGlass glass = (TileEntityProgrammableGlass) tile;
                GlassSurfaceGroups.Layout layout = GlassSurfaceGroups.frameLayout(glass);
                need(layout.columns == (expectJoined ? 3 : 1) && layout.rows == 1,
                        "warm Glass frame extent");
                // Builds the rendered state from the world, so LEFT and RIGHT reflect the current
                // neighbours.
                IBlockState actual = state.func_177230_c().func_176221_a(
                        state, minecraft.field_71441_e, at(member));
                // When joined, LEFT holds only on member 0 and RIGHT only on member 2. Member 1
                // has neither, and unjoined members have both.
                need(((Boolean) actual.func_177229_b(BlockGlassWall.LEFT)).booleanValue()
                        == (!expectJoined || member == 0)
                        && ((Boolean) actual.func_177229_b(BlockGlassWall.RIGHT)).booleanValue()
                        == (!expectJoined || member == 2),
                        "post-policy authored Glass frame boundary");
            }
        }
    }

    private DirectionalJoinPlayerChecks() { }
}
