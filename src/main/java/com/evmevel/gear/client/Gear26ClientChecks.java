package com.evmevel.gear.client;

import com.evmevel.client.GearDialogChecks;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.track.TrackRegistry;
import com.evmevel.vehicle.VehicleStructure;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.model.IModel;
import net.minecraftforge.client.model.ModelLoaderRegistry;

/**
 * Client self-test for gear and track content that throws IllegalStateException on the first
 * failure. run checks, in turn, that each part has an item model, that all 48 track models bake to
 * quads, the socket, payload and dialog checks, and finally that the item icons fit their slots.
 * The icon check draws Icons to the framebuffer, takes a screenshot and counts the non-background
 * pixels in each 16-pixel slot. payloadMesh briefly places a gear block near the player, fills it
 * with a built ArmPayload, renders it and saves a screenshot. The world block and the previous
 * screen are put back in finally blocks.
 */
public final class Gear26ClientChecks {
    /**
     * The order here sets each icon's slot position in Icons and the name given in failure
     * messages.
     */
    private static final GearBlock[] PARTS = {GearRegistry.GEAR_EXTENDER, GearRegistry.GEAR_SWING_ARM, GearRegistry.GEAR_MOUNT,
            GearRegistry.LARGE_GEAR_EXTENDER, GearRegistry.LARGE_GEAR_SWING_ARM, GearRegistry.LARGE_GEAR_MOUNT,
            TrackRegistry.COMPACT, TrackRegistry.ARMOURED, TrackRegistry.BOGIE};
    /**
     * Same RGB as the slot fill in Icons with the alpha byte dropped, so screenshot pixels can be
     * compared after masking to 24 bits.
     */
    private static final int BACK = 0x203040;
    private Gear26ClientChecks() {}
    public static void run(Minecraft mc, File output) throws Exception {
        GearVisualMotion.check();
        for (GearBlock block : PARTS) {
            ItemStack item = new ItemStack(block);
            // An item whose model resolves to the shared missing model has no model of its own, so
            // the check fails at once.
            if (mc.func_175599_af().func_184393_a(item, mc.field_71441_e, mc.field_71439_g)
                == mc.func_175599_af().func_175037_a().func_178083_a().func_174951_a())
                throw new IllegalStateException("gear26 missing item " + block.getRegistryName());
        }
        // Three styles times masks 0 to 15 gives the 48 models named in the pass message.
        for (String style : new String[]{"compact", "armoured", "bogie"}) for (int mask = 0; mask < 16; mask++) {
            IModel model = ModelLoaderRegistry.getModel(new ResourceLocation("evmevel:block/track/" + style + "_" + mask));
            IBakedModel baked = model.bake(model.getDefaultState(), DefaultVertexFormats.field_176600_a,
                t -> mc.func_147117_R().func_110572_b(t.toString()));
            // Only the general quads, with no side and no state, are checked; a model with only
            // side-culled faces would also fail.
            if (baked.func_188616_a(null, null, 0L).isEmpty()) throw new IllegalStateException("gear26 empty native track " + style + " " + mask);
        }
        GearSocketChecks.run(mc, output);
        payloadMesh(mc, output);
        GearDialogChecks.run(mc, output);
        // The current screen is saved so the finally block can put it back even when a check
        // throws.
        GuiScreen old = mc.field_71462_r;
        Icons icons = new Icons();
        try {
            mc.func_147108_a(icons);
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179132_a(true);
            // Clears the colour buffer (16384) and the depth buffer (256) before drawing.
            GlStateManager.func_179086_m(16384 | 256);
            mc.field_71460_t.func_78478_c();
            icons.func_73863_a(0, 0, 0);
            BufferedImage shot = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
            // The slot size in screenshot pixels follows the GUI scale: with scale 2, size is 32.
            int scale = new ScaledResolution(mc).func_78325_e();
            int size = 16 * scale;
            // Every icon must leave ink inside its slot without reaching the slot border.
            for (int i = 0; i < PARTS.length; i++) {
                // x and y are in GUI units, so they are multiplied by the scale to reach
                // screenshot pixels.
                int x = icons.x(i) * scale, y = icons.y() * scale, ink = 0;
                // Any pixel whose RGB differs from BACK counts as ink; alpha is ignored.
                for (int a = 0; a < size; a++) for (int b = 0; b < size; b++) if ((shot.getRGB(x + a, y + b) & 0xFFFFFF) != BACK) {
                    ink++;
                    if (a == 0 || b == 0 || a == size - 1 || b == size - 1) throw new IllegalStateException("gear26 item touches slot edge " + PARTS[i].getRegistryName());
                }
                // With size 32 the slot holds 1024 pixels, so anything from 10 to 870 pixels of
                // ink passes and 871 fails.
                if (ink < 10 || ink > size * size * 0.85) throw new IllegalStateException("gear26 item coverage " + PARTS[i].getRegistryName() + " " + ink);
            }
            ImageIO.write(shot, "png", new File(output, "shot_gear26_items.png"));
        } finally {
            // Lighting and colour are reset here as well, so a failed check does not leave them
            // altered.
            RenderHelper.func_74518_a();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            mc.func_147108_a(old);
        }
        System.out.println("[evmevel][reprolab] gear26-client PASS 48 native track masks and nine padded arm/track inventory icons");
    }
    /**
     * The block and its tile are placed only in the client world and are always swapped back for
     * the previous state at the end.
     */
    private static void payloadMesh(Minecraft mc, File output) throws Exception {
        BlockPos pos = mc.field_71439_g.func_180425_c().func_177982_a(3, 3, 3);
        IBlockState previous = mc.field_71441_e.func_180495_p(pos);
        TileEntity priorTile = mc.field_71441_e.func_175625_s(pos);
        // The test refuses a cell that already holds a tile entity, because the finally block
        // restores only the block state.
        if (priorTile != null) throw new IllegalStateException("gear26 render fixture needs empty tile cell");
        try {
            mc.field_71441_e.func_180501_a(pos, GearRegistry.GEAR_EXTENDER.func_176223_P().func_177226_a(GearBlock.ASSEMBLED, true), 2);
            GearTileEntity tile = (GearTileEntity)mc.field_71441_e.func_175625_s(pos);
            NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
            // These keys feed the block's own NBT reader at func_145839_a, so the names must match
            // what GearTileEntity reads.
            tag.func_74757_a("GearController", true); tag.func_74768_a("GearHeight", 1); tag.func_74778_a("GearKind", "NONE");
            tag.func_74757_a("GearOperational", true); tag.func_74757_a("GearTargetDeployed", false);
            tag.func_74780_a("GearProgress", 0.5D);
            // One foot, one block below the controller.
            NBTTagList feet = new NBTTagList(); feet.func_74742_a(new NBTTagIntArray(new int[]{0, -1, 0})); tag.func_74782_a("GearFeet", feet);
            // Two cells side by side, using two different vanilla blocks, give the payload two
            // blocks to display.
            List<VehicleStructure.Cell> cells = Arrays.asList(
                new VehicleStructure.Cell(BlockPos.field_177992_a, Blocks.field_150348_b.func_176223_P(), null),
                new VehicleStructure.Cell(new BlockPos(1, 0, 0), Blocks.field_150399_cn.func_176223_P(), null));
            NBTTagCompound payload = new NBTTagCompound();
            payload.func_74782_a("Blocks", VehicleStructure.display(cells).write());
            // Offset and PlacedOffset are stored as packed longs from the same position, one block
            // down.
            payload.func_74772_a("Offset", new BlockPos(0, -1, 0).func_177986_g());
            payload.func_74772_a("PlacedOffset", new BlockPos(0, -1, 0).func_177986_g());
            tag.func_74782_a("ArmPayload", payload);
            tile.func_145839_a(tag);
            // Runs before any drawing, so a bad record fails the check without producing a
            // screenshot.
            ArmPayloadRenderer.verifyNativeRecords(tile);
            ScaledResolution resolution = new ScaledResolution(mc);
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(16384 | 256);
            mc.field_71460_t.func_78478_c();
            // The whole screen is filled with the same colour as BACK behind the rendered gear.
            Gui.func_73734_a(0, 0, resolution.func_78326_a(), resolution.func_78328_b(), 0xFF203040);
            // The matrix push is paired with the pop in the inner finally, so a render failure
            // leaves the stack balanced.
            GlStateManager.func_179094_E();
            try {
                GlStateManager.func_179137_b(resolution.func_78326_a() / 2.0D, resolution.func_78328_b() / 2.0D, 100.0D);
                // The negative Y scale flips the model upright, because GUI Y grows downward; the
                // two turns tilt it 24 degrees about X and 35 about Y.
                GlStateManager.func_179152_a(42, -42, 42); GlStateManager.func_179114_b(24, 1, 0, 0); GlStateManager.func_179114_b(35, 0, 1, 0);
                GlStateManager.func_179126_j();
                Minecraft.func_71410_x().func_110434_K().func_110577_a(TextureMap.field_110575_b);
                GearRenderer renderer = new GearRenderer();
                renderer.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
                renderer.func_192841_a(tile, -0.5D, 0.5D, 0.0D, 0, -1, 1);
            } finally { GlStateManager.func_179121_F(); }
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png",
                new File(output, "shot_gear26_payload_layers.png"));
        } finally { mc.field_71441_e.func_180501_a(pos, previous, 2); }
        System.out.println("[evmevel][reprolab] gear26-payload-vbo PASS separate-solid-translucent native-GPU-record-parity immutable-format rendered-layer-fixture");
    }
    private static final class Icons extends GuiScreen {
        /**
         * Slots are 24 units apart and start half the row width left of centre; with width 480 and
         * nine parts the first slot is at 132 and the last at 324.
         */
        int x(int i) { return field_146294_l / 2 - PARTS.length * 12 + i * 24; }
        int y() { return field_146295_m / 2 - 8; }
        @Override public boolean func_73868_f() { return false; }
        @Override public void func_73863_a(int x, int y, float partial) {
            GlStateManager.func_179140_f();
            // The backdrop is a darker colour than BACK, so only the slot squares count as
            // background in the ink check.
            func_73734_a(0, 0, field_146294_l, field_146295_m, 0xFF101820);
            func_73732_a(field_146289_q, "Arms and three track styles", field_146294_l / 2, 30, 0xFFFFFF);
            for (int i = 0; i < PARTS.length; i++) func_73734_a(x(i), y(), x(i) + 16, y() + 16, 0xFF203040);
            RenderHelper.func_74520_c();
            for (int i = 0; i < PARTS.length; i++) field_146296_j.func_180450_b(new ItemStack(PARTS[i]), x(i), y());
            RenderHelper.func_74518_a();
        }
    }
}
