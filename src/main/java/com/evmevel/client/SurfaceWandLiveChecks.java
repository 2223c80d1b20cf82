/*
 * Runs a live test, one client tick per call, against a real integrated server. It places a row of
 * seven turntable surfaces and gives the player the betterbuilderswands diamond wand. It then
 * clicks the row's north edge until the row has grown to 7x3. stage drives the steps: 0 sets up
 * the world and player, 1 and 3 wait for matching server and client layouts and then click, 2
 * steps the player back, and 4 is the pass. tick returns true once stage 4 is reached and throws
 * when any check or the timeout fails.
 */
package com.evmevel.client;

import com.evmevel.compat.BetterBuildersWandsCompat;
import com.evmevel.tiles.TileEntityTurntableSurface;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;

/** Drives the installed BBW item through real server/client packets. */
final class SurfaceWandLiveChecks {
    private static final BlockPos BASE = new BlockPos(1880, 120, 128);
    /**
     * ticks counts client ticks since the last stage change. depth is how many rows of seven cells
     * the layout should currently hold.
     */
    private static int stage, ticks, depth = 1;

    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("surface-wand stage=" + stage + " depth=" + depth + ": " + why);
    }

    static boolean tick(Minecraft mc) throws Exception {
        if (stage == 4) return true;
        // Any open screen is closed every tick so the click and the checks run against the world.
        mc.func_147108_a(null);
        // Resolves the server-side player that matches the local client player by UUID.
        EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
        if (stage == 0) {
            // The setup runs as a scheduled server task, and get() blocks until it finishes. A
            // failed require inside it therefore surfaces from get() on this tick.
            mc.func_71401_C().func_152344_a(() -> {
                for (BlockPos p : BlockPos.func_177980_a(BASE.func_177982_a(-2, -1, -2), BASE.func_177982_a(9, 2, 6))) actor.field_70170_p.func_175698_g(p);
                Block block = Block.func_149684_b("evmevel:turntable_surface");
                for (int cellX = 0; cellX < 7; cellX++) {
                    actor.field_70170_p.func_180501_a(BASE.func_177965_g(cellX), block.func_176223_P(), 3);
                    TileEntityTurntableSurface surface = (TileEntityTurntableSurface) actor.field_70170_p.func_175625_s(BASE.func_177965_g(cellX));
                    surface.textureLayout = 0; surface.func_70296_d();
                    actor.field_70170_p.func_184138_a(surface.func_174877_v(), block.func_176223_P(), block.func_176223_P(), 3);
                }
                // The wand is looked up under both a lower-case and a camel-case registry name.
                Item wand = Item.field_150901_e.func_82594_a(new ResourceLocation("betterbuilderswands:wanddiamond"));
                if (wand == null) wand = Item.field_150901_e.func_82594_a(new ResourceLocation("betterbuilderswands:wandDiamond"));
                require(wand != null, "installed wand required");
                actor.func_71033_a(GameType.CREATIVE); actor.field_71071_by.func_174888_l(); actor.field_71071_by.field_70461_c = 0;
                actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(wand));
                actor.field_71075_bZ.field_75101_c = true; actor.field_71075_bZ.field_75100_b = true; actor.func_71016_p();
                // Stands the player 3.5 blocks along x and 2 blocks south of BASE. Yaw 0 faces
                // south, toward the row. The pitch is atan2(eye height, 2), which tilts the view
                // down so it meets block level two blocks ahead.
                actor.field_71135_a.func_147364_a(BASE.func_177958_n() + 3.5, BASE.func_177956_o() + 0.5, BASE.func_177952_p() - 2, 0.0F,
                        (float) Math.toDegrees(Math.atan2(actor.func_70047_e(), 2)));
                actor.func_71120_a(actor.field_71069_bz);
            }).get();
            // Game mode and selected slot are also set on the client controller, so the later
            // client-side wand check and click see the same state as the server.
            mc.field_71442_b.func_78746_a(GameType.CREATIVE); mc.field_71439_g.field_71071_by.field_70461_c = 0;
            stage = 1; ticks = 0; return false;
        }
        // At tick 180 it prints the wand's NBT and each tile's cell count for rows z = -3..1, with
        // "-" where there is no surface. This is well before the 240-tick timeout.
        if (ticks == 180) System.out.println("[evmevel] surface-wand diagnostic " + mc.func_71401_C().func_175586_a(() -> {
            StringBuilder out = new StringBuilder("wand=" + actor.func_184614_ca().func_77978_p());
            for (int z = -3; z <= 1; z++) { out.append(" z=").append(z);
                for (int x = 0; x < 7; x++) { TileEntity tile = actor.field_70170_p.func_175625_s(BASE.func_177982_a(x, 0, z));
                    out.append(tile instanceof TileEntityTurntableSurface ? ((TileEntityTurntableSurface) tile).appearanceLayout().cells.size() : "-").append(','); } }
            return out.toString(); }).get());
        // ticks resets on every stage change, so each stage gets fewer than 240 ticks before
        // failing.
        require(++ticks < 240, "client/server setup timeout mode=" + mc.field_71442_b.func_178889_l()
                + " held=" + mc.field_71439_g.func_184614_ca() + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c);
        if (stage == 1 || stage == 3) {
            if (ticks < 20) return false;
            // The server world is polled first. Every tile in the 7 × depth area must report a
            // layout of exactly 7·depth cells, for example 14 at depth 2.
            boolean ready = mc.func_71401_C().func_175586_a(() -> {
                for (int cellX = 0; cellX < 7; cellX++) for (int cellZ = 0; cellZ < depth; cellZ++) {
                    TileEntityTurntableSurface tile = (TileEntityTurntableSurface) actor.field_70170_p.func_175625_s(BASE.func_177982_a(cellX, 0, -cellZ));
                    if (tile == null || tile.appearanceLayout().cells.size() != 7 * depth) return false;
                } return true; }).get();
            if (!ready) return false;
            // The same count must then hold in the client world, which shows that the layout data
            // has reached the client.
            for (int x = 0; x < 7; x++) for (int z = 0; z < depth; z++) {
                TileEntityTurntableSurface t = (TileEntityTurntableSurface) mc.field_71441_e.func_175625_s(BASE.func_177982_a(x, 0, -z));
                if (t == null || t.appearanceLayout().cells.size() != 7 * depth) return false;
            }
            if (depth == 3) { System.out.println("[evmevel] surface-wand PASS actual packets 7x1 -> 7x2 -> 7x3 server/client shared roots"); stage = 4; return true; }
            ItemStack held = mc.field_71439_g.func_184614_ca();
            if (BetterBuildersWandsCompat.isBbwWand(held) && mc.field_71439_g.field_71071_by.field_70461_c == 0 && mc.field_71442_b.func_178889_l() == GameType.CREATIVE) {
                // The target is the northernmost row at z = 1 − depth. The hit point is the centre
                // of that block's north face, so the wand adds the next row at z = −depth.
                BlockPos edge = BASE.func_177982_a(3, 0, 1 - depth);
                mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, edge, EnumFacing.NORTH, new Vec3d(edge).func_72441_c(0.5, 0.5, 0), EnumHand.MAIN_HAND);
                stage = 2; ticks = 0;
            }
        } else if (stage == 2 && ticks >= 20) {
            // After 20 ticks, depth grows and the player moves to z = BASE − depth − 1. This keeps
            // the player two blocks south of the new north edge, matching the fixed pitch. For
            // example, at depth 2 the player stands at BASE − 3 and the edge is at −1.
            depth++;
            mc.func_71401_C().func_152344_a(() -> actor.field_71135_a.func_147364_a(BASE.func_177958_n() + 3.5, BASE.func_177956_o() + 0.5,
                    BASE.func_177952_p() - depth - 1, 0.0F, (float) Math.toDegrees(Math.atan2(actor.func_70047_e(), 2)))).get();
            stage = 3; ticks = 0;
        }
        return false;
    }

    private SurfaceWandLiveChecks() {}
}
