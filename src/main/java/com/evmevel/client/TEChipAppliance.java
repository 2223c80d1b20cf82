/*
 * Draws a chip appliance's front: the token slot through TETokenSlot, a push-button model shown on
 * while world time is before pressedUntil and, for scanners, an item frame above the block holding
 * slot 1's item. For filled maps, mapData copies the tile's preview into world map data named
 * after the item and hands it to the map renderer. PREVIEWS records which preview object was last
 * copied per tile, so a copy repeats only when that object changes.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockChipAppliance;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.tiles.TileEntityChipAppliance;

import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockRendererDispatcher;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.storage.MapData;

/** Renders the token slot, the push button and, for scanners, an item frame with its contents. */
public final class TEChipAppliance extends TileEntitySpecialRenderer<TileEntityChipAppliance> {
    /** Last map preview copied into each tile's shared map data. */
    private static final WeakHashMap<TileEntityChipAppliance, MapData> PREVIEWS = new WeakHashMap<>();

    /**
     * Forgetting previews makes the next mapData call copy each tile's preview again.
     */
    public static void clear() {
        PREVIEWS.clear();
    }

    /**
     * The name comes from slot 1's item metadata; damage 3 gives "map_3". The preview is written
     * to NBT and read back into the shared data when that data is missing or the preview instance
     * differs from the last copied one. The map renderer is updated when the data changed or the
     * renderer has nothing under that name. Returns null when there is neither world data nor a
     * preview.
     */
    static MapData mapData(TileEntityChipAppliance tile) {
        Minecraft mc = Minecraft.func_71410_x();
        ItemStack item = tile.func_70301_a(1);
        String name = "map_" + item.func_77960_j();
        MapData source = tile.mapPreview;
        MapData shared = (MapData) tile.func_145831_w().func_72943_a(MapData.class, name);
        boolean changed = source != null && PREVIEWS.get(tile) != source;
        if (source != null && (shared == null || changed)) {
            if (shared == null) {
                shared = new MapData(name);
                tile.func_145831_w().func_72823_a(name, shared);
            }
            shared.func_76184_a(source.func_189551_b(new NBTTagCompound()));
            // Cleared wholesale once above 64 entries, which caps the map's size without tracking
            // age.
            if (PREVIEWS.size() > 64) PREVIEWS.clear();
            PREVIEWS.put(tile, source);
        }
        if (shared != null && (changed || mc.field_71460_t.func_147701_i()
                .func_191205_a(name) == null))
            mc.field_71460_t.func_147701_i().func_148246_a(shared);
        return shared;
    }

    @Override
    public void func_192841_a(TileEntityChipAppliance tile, double x, double y, double z, float partial, int destroy, float alpha) {
        if (tile.func_145831_w() == null) return; // no GL was mutated yet.
        Minecraft mc = Minecraft.func_71410_x();
        // The render state is closed on every exit from this block, including exceptions.
        try (TurntableRenderState state = new TurntableRenderState()) {
        // The front is drawn at full brightness regardless of block light.
        OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240f, 240f);
        TETokenSlot.nativeMount(tile, BlockChipAppliance.front(tile,false), x, y, z, partial);
        GlStateManager.func_179094_E();
        try {
            MachineMountSurface button = BlockChipAppliance.front(tile,true);
            EnumFacing facing = tile.func_145831_w().func_180495_p(tile.func_174877_v())
                    .func_177229_b(BlockVandorDirectional.FACING);
            GlStateManager.func_179137_b(x + button.center.field_72450_a, y + button.center.field_72448_b,
                    z + button.center.field_72449_c);
            // EAST turns 270°, SOUTH 180° and WEST 90°. Every other facing keeps 0°.
            GlStateManager.func_179114_b(facing == EnumFacing.EAST ? 270f
                    : facing == EnumFacing.SOUTH ? 180f : facing == EnumFacing.WEST ? 90f : 0f, 0f, 1f, 0f);
            GlStateManager.func_179139_a(.5, .5, .5);
            GlStateManager.func_179137_b(-.5, -.5, -1);
            Block block = Block.func_149684_b("evmevel:push_button");
            IBlockState buttonState = block.func_176223_P()
                    .func_177226_a(BlockVandorSwitch.FACING, EnumFacing.NORTH)
                    .func_177226_a(BlockVandorSwitch.ON, tile.func_145831_w().func_82737_E() < tile.pressedUntil);
            BlockRendererDispatcher dispatcher = mc.func_175602_ab();
            this.func_147499_a(TextureMap.field_110575_b);
            dispatcher.func_175019_b().func_187495_a(buttonState, dispatcher.func_184389_a(buttonState), 1f, 1f, 1f, 1f);
        } finally { GlStateManager.func_179121_F(); }
        if (tile.scanner()) frame(tile, x, y, z);
        }
    }

    private void frame(TileEntityChipAppliance tile, double x, double y, double z) {
        Minecraft mc = Minecraft.func_71410_x();
        ItemStack item = tile.func_70301_a(1);
        // Maps use the "map" frame variant at 0.75 scale. Other items use the normal frame at full
        // scale.
        boolean map = item.func_77973_b() == Items.field_151098_aY;
        double frameScale = map ? .75d : 1d;
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179137_b(x + .5, y + 1.035, z + .5);
            GlStateManager.func_179114_b(90f, 1f, 0f, 0f);
            GlStateManager.func_179139_a(frameScale, frameScale, frameScale);
            GlStateManager.func_179137_b(-.5, -.5, -1);
            IBakedModel model = mc.func_175599_af().func_175037_a().func_178083_a().func_174953_a(
                    new ModelResourceLocation(new ResourceLocation("minecraft:item_frame"), map ? "map" : "normal"));
            this.func_147499_a(TextureMap.field_110575_b);
            mc.func_175602_ab().func_175019_b().func_178262_a(model, 1f, 1f, 1f, 1f);
        } finally { GlStateManager.func_179121_F(); }
        // An empty slot still gets the empty frame.
        if (item.func_190926_b()) return;
        GlStateManager.func_179094_E();
        try {
            // Contents sit above the frame by frameScale/16: 0.75/16 for maps and 1/16 otherwise.
            GlStateManager.func_179137_b(x + .5, y + 1.035 + frameScale / 16.0, z + .5);
            GlStateManager.func_179114_b(90f, 1f, 0f, 0f);
            if (map) {
                MapData data = mapData(tile);
                // Returning here still pops the matrix through finally.
                if (data == null) return;
                GlStateManager.func_179114_b(180f, 0f, 0f, 1f);
                // Maps scale to frameScale blocks across their 128 pixels, and the −64 shift
                // centres them on the frame.
                GlStateManager.func_179139_a(frameScale / 128.0, frameScale / 128.0, frameScale / 128.0);
                GlStateManager.func_179109_b(-64f, -64f, -1f);
                GlStateManager.func_179140_f();
                mc.field_71460_t.func_147701_i().func_148250_a(data, true);
            } else {
                GlStateManager.func_179114_b(180f, 0f, 1f, 0f);
                // Other items are drawn at 0.65 with the FIXED transform, with item lighting
                // enabled only around the draw.
                GlStateManager.func_179139_a(.65d, .65d, .65d);
                RenderHelper.func_74519_b();
                mc.func_175599_af().func_181564_a(item, ItemCameraTransforms.TransformType.FIXED);
                RenderHelper.func_74518_a();
            }
        } finally { GlStateManager.func_179121_F(); }
    }
}
