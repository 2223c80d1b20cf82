/*
 * Builds a Canopy pair and a Long Canopy pair on the integrated server, then checks them each
 * client tick until both pairs have joined two wide and their glass splits one texture across the
 * two blocks. After that the gallery takes its shots. The static `placed` holds the server
 * placement task, and `ticks` counts client ticks spent waiting for the join to sync. `tick`
 * returns false until every step has passed, and returns true once.
 */
package com.evmevel.client;

import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityCanopy;

import java.io.File;
import java.util.concurrent.Future;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Two joined blocks of the Canopy and of the Long Canopy must stretch their
 *  shared glazing texture across both blocks rather than repeat it. */
final class JoinedCanopyStretchChecks {
    /**
     * The Canopy pair sits at offsets 0 and 1 from here, and the Long Canopy pair at offsets 5 and
     * 6 (kind * 5 + col).
     */
    private static final BlockPos ORIGIN = new BlockPos(40, 80, 40);
    private static final LiveGallery gallery = new LiveGallery("canopy-stretch", ORIGIN)
            .shot("canopy", 1, 4, -2, 0, 40)
            .shot("long", 6, 4, -2, 0, 40);
    /**
     * Null only before the first tick; it is never reset, so placement is scheduled once per run.
     */
    private static Future<?> placed;
    private static int ticks;

    private static void place(Minecraft mc) {
        EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
        WorldServer world = player.func_71121_q();
        player.field_70177_z = 0;
        player.func_70634_a(41, 81, 39);
        for (int kind = 0; kind < 2; kind++) {
            Block block = Block.func_149684_b("evmevel:" + (kind == 0 ? "canopy" : "long_canopy"));
            for (int col = 0; col < 2; col++) {
                BlockPos pos = ORIGIN.func_177965_g(kind * 5 + col);
                // Each canopy is placed onto the top face of this block, which sits one below its
                // target position.
                world.func_180501_a(pos.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
                // Both columns of a kind get the same settings, written into the item stack's tag
                // before placement.
                LargeCanopySettings settings = new LargeCanopySettings();
                settings.material = ScreenHousingTextures.screenIndex("industrial_grate");
                settings.tint = 3;
                ItemStack stack = new ItemStack(block);
                NBTTagCompound tag = new NBTTagCompound();
                settings.write(tag);
                stack.func_77982_d(tag);
                // A click on the top face, centred at (0.5, 1, 0.5), of the block below puts the
                // canopy at pos.
                if (!LiveGallery.place(world, player, stack, pos.func_177977_b(),
                        EnumFacing.UP, 0.5f, 1, 0.5f))
                    throw new IllegalStateException("Failed placing canopy at " + pos);
            }
        }
    }

    static boolean tick(Minecraft mc, File out) throws Exception {
        if (placed == null) {
            placed = mc.func_71401_C().func_152344_a(() -> JoinedCanopyStretchChecks.place(mc));
            return false;
        }
        if (!placed.isDone()) return false;
        // get() rethrows any failure from place, such as the IllegalStateException, wrapped in an
        // ExecutionException.
        placed.get();

        for (int kind = 0; kind < 2; kind++) {
            TileEntityCanopy canopy = TileEntityCanopy.at(mc.field_71441_e, ORIGIN.func_177965_g(kind * 5));
            // The counter is shared by both kinds, so the 300-tick limit covers the whole wait for
            // the join to sync.
            if (canopy == null || canopy.owner().width() != 2) {
                if (++ticks > 300) throw new IllegalStateException("Joined canopy never synchronized: " + kind);
                return false;
            }
            // Once joined, one glazing face must map texture u 0..0.5 and the
            // other 0.5..1, so the shared texture is stretched rather than repeated.
            boolean left = false, right = false;
            for (CanopyMesh.Face face : canopy.owner().baseFaces()) {
                if (!face.glazing) continue;
                double min = 1, max = 0;
                // Min starts at 1 and max at 0, so after the loop they bound the face's u
                // coordinates.
                for (double[] uv : face.uv) { min = Math.min(min, uv[0]); max = Math.max(max, uv[0]); }
                // A face spanning u 0..0.5 sets left and one spanning 0.5..1 sets right. A face
                // repeating 0..1 sets neither, because its max is above 0.501 and its min is below
                // 0.499.
                left |= min < 0.01 && max <= 0.501 && max > 0.4;
                right |= max > 0.99 && min >= 0.499 && min < 0.6;
            }
            if (!left || !right) throw new IllegalStateException("Main glass repeats its texture: " + kind);
        }
        // The face checks run again on every tick until the gallery reports that it is finished.
        if (!gallery.tick(mc, out)) return false;
        System.out.println("[evmevel] canopy-stretch PASS placed side-by-side Canopy and Long Canopy");
        return true;
    }

    private JoinedCanopyStretchChecks() {}
}
