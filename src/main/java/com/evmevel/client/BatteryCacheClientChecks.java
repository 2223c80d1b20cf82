/*
 * Renders a battery tile offscreen under many shape, facing, material, port and charge settings,
 * and checks the shell geometry cache by comparing pixels and the cache's counters. `run` drives
 * every check through the two `render` overloads; each render builds a tile, draws it into a fresh
 * framebuffer and returns a screenshot. `difference` counts the pixels that differ between two
 * screenshots. Any failed expectation throws through `need`, so the closing PASS line prints only
 * when all checks hold.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockBattery;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.util.Collections;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.opengl.GL11;

final class BatteryCacheClientChecks {
    /**
     * Fails fast with a prefixed message, so a run stops at the first broken expectation.
     */
    private static void need(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("battery shell cache: " + message);
    }

    static void run(Minecraft mc) {
        // Every check reads builds() and retainedBytes() from this one instance; clear() empties
        // the meshes but leaves the builds counter running, which is why builds are compared as
        // before/after snapshots and never as absolute values.
        BatteryGeometryCache cache = TEBattery.geometryCache();
        int cases = 0;
        // The three nested loops give 2 shapes × 6 facings × 2 material modes = 24 cases, which is
        // the count printed at the end.
        for (boolean block : new boolean[]{false, true})
            for (EnumFacing facing : EnumFacing.values())
                for (boolean custom : new boolean[]{false, true}) {
            // Clearing first makes the first render of each case the cold one that may build
            // geometry.
            cache.clear();
            BufferedImage cold = render(mc, block, facing, custom, 45_321);
            // The snapshot is taken after the cold render, so only a rebuild during the warm
            // render would change it.
            long builds = cache.builds();
            BufferedImage warm = render(mc, block, facing, custom, 45_321);
            need(difference(cold, warm) == 0, "warm pixel parity " + block + "/" + facing + "/" + custom);
            need(cache.builds() == builds, "warm shell rebuilt");
            cases++;
        }
        for (boolean block : new boolean[]{false, true}) {
            // With allPorts set, all six faces are INPUT; the two renders of the same setup must
            // give identical pixels.
            BufferedImage first = render(mc, block, EnumFacing.UP, false, 45_321, true);
            BufferedImage second = render(mc, block, EnumFacing.UP, false, 45_321, true);
            need(difference(first, second) == 0, "all-enabled faces safely finish an empty indicator batch");
        }
        cache.clear();
        // 41,000 and 49,000 differ only in charge, so the pixels must change while the builds
        // count stays put, because cached meshes are keyed only by shape, axis and direction.
        BufferedImage low = render(mc, true, EnumFacing.UP, false, 41_000);
        long builds = cache.builds();
        BufferedImage high = render(mc, true, EnumFacing.UP, false, 49_000);
        need(difference(low, high) > 0, "fractional charge within one segment did not change the actual indicator");
        need(cache.builds() == builds, "charge changes invalidated static shell geometry");
        BufferedImage empty = render(mc, true, EnumFacing.UP, false, 0);
        BufferedImage full = render(mc, true, EnumFacing.UP, false, 100_000);
        need(difference(empty, full) > 0, "empty/full indicator transition");
        // The builds snapshot is taken after this render, so the later check measures only
        // rebuilds caused by the reload call.
        BufferedImage before = render(mc, false, EnumFacing.WEST, true, 45_321);
        builds = cache.builds();
        // After this call the cache must hold zero bytes, and the next render must rebuild and
        // still match the earlier pixels exactly.
        mc.func_110436_a();
        need(cache.retainedBytes() == 0L, "real atlas reload retained static shell");
        BufferedImage after = render(mc, false, EnumFacing.WEST, true, 45_321);
        need(difference(before, after) == 0, "resource reload changed battery appearance");
        need(cache.builds() > builds, "resource reload did not rebuild shell");
        System.out.println("[evmevel][reprolab] battery-cache-render PASS warm-pixel-parity=" + cases
                + " both-shapes six-input-directions default/custom-materials all-enabled-empty-indicator-batch"
                + " fractional-charge-within-segment empty-full real-atlas-reload");
    }

    private static int difference(BufferedImage a, BufferedImage b) {
        // Throws on a size mismatch; otherwise returns how many pixels differ, where 0 means the
        // images are identical.
        need(a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight(), "image dimensions");
        int changed = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++) if (a.getRGB(x, y) != b.getRGB(x, y)) changed++;
        return changed;
    }

    private static BufferedImage render(Minecraft mc, boolean blockShape, EnumFacing facing,
            boolean custom, int energy) {
        return render(mc, blockShape, facing, custom, energy, false);
    }

    private static BufferedImage render(Minecraft mc, boolean blockShape, EnumFacing facing,
            boolean custom, int energy, boolean allPorts) {
        // Each call builds a fresh tile and a fresh framebuffer, so earlier renders leave no tile
        // state behind, only what the geometry cache keeps.
        Block block = Block.func_149684_b("evmevel:battery_block");
        TileEntityBattery source = new TileEntityBattery();
        source.func_174878_a(BlockPos.field_177992_a);
        source.place(facing);
        source.setBlockShape(blockShape);
        if (custom) source.setHousingTexture(ScreenHousingTextures.DEFAULT_STORAGE);
        if (allPorts) {
            ResourcePortSettings policy = source.settings();
            for (int side = 0; side < 6; side++) {
                policy = policy.withFace(side, ResourcePortSettings.Face.INPUT);
            }
            // `policy` collects all six INPUT faces before it is applied in a single configure
            // call.
            source.configure(policy, 0, ChannelList.EMPTY);
        }
        // The source tile's saved state is the carrier: Energy is overwritten here, and the view
        // builds its own tile from this data.
        NBTTagCompound data = source.func_189515_b(new NBTTagCompound());
        data.func_74768_a("Energy", energy);
        VehicleStructure.Cell cell = new VehicleStructure.Cell(BlockPos.field_177992_a,
                block.func_176223_P().func_177226_a(BlockBattery.FACING, facing), data);
        VehicleWorld view = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(Collections.singletonList(cell)));
        // The tile that gets rendered is the one the view returns for the origin, not `source`, so
        // the charge reaches it only through `data`.
        TileEntityBattery tile = (TileEntityBattery) view.func_175625_s(BlockPos.field_177992_a);
        Framebuffer frame = new Framebuffer(384, 320, true);
        TEBattery renderer = new TEBattery();
        renderer.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-1, 1, -0.85, 0.85, -20, 20);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        // The matrix state saved before the try is restored in the finally block in reverse order,
        // even when the visibility check throws.
        try (TurntableRenderState state = new TurntableRenderState()) {
            frame.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(32F / 255F, 48F / 255F, 64F / 255F, 1F);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j();
            GlStateManager.func_179098_w();
            GlStateManager.func_179140_f();
            GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
            mc.field_71460_t.func_175072_h();
            GlStateManager.func_179114_b(25F, 1F, 0F, 0F);
            GlStateManager.func_179114_b(35F, 0F, 1F, 0F);
            GlStateManager.func_179137_b(-0.5, -0.5, -0.5);
            renderer.func_192841_a(tile, 0, 0, 0, 0, -1, 1);
            // Waits for all queued GL work to finish before the framebuffer is read back, so the
            // screenshot holds the completed draw.
            GL11.glFinish();
            BufferedImage shot = ScreenShotHelper.func_186719_a(384, 320, frame);
            int ink = 0;
            // Of the 384 × 320 = 122,880 pixels, those whose RGB differs from the packed constant
            // count as ink; more than 500 are required.
            for (int y = 0; y < 320; y++) for (int x = 0; x < 384; x++)
                if ((shot.getRGB(x, y) & 0xFFFFFF) != 2_109_504) ink++;
            need(ink > 500, "battery visibly renders " + blockShape + "/" + facing);
            return shot;
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            // Releases the per-call frame and binds the framebuffer returned by mc again, so the
            // game's later drawing does not go to the discarded frame.
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }
}
