/*
 * Defines a glass wall block whose look is mostly held by a per-block tile entity. The block state
 * keeps only rotation, depth, edge joins and a size, while shade, tint, material, framing, texture
 * layout and playback live in the tile. Actual state keeps or clears the edge joins based on the
 * tile's framing. The client extended state hands the tile's cached frame and pane meshes to the
 * renderer with their lighting. Pick and placement move the tile settings through one NBT
 * compound, so a picked block places again with the same settings.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.client.GlassPaneTerrain;
import com.evmevel.persistence.NbtPrimitiveData;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.common.property.ExtendedBlockState;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.common.property.IUnlistedProperty;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

public class BlockProgrammableGlass extends BlockGlassWall {
    /**
     * Panel size runs from 0 to 2, but only sizes 0 and 1 survive a round trip through metadata,
     * so getActualState restores the full value from the tile entity.
     */
    public static final PropertyInteger SIZE = PropertyInteger.func_177719_a("size", 0, 2);
    /**
     * These unlisted properties carry render data that is not in metadata: the frame mesh, its
     * packed light and the pane mesh. Each one rejects null, so a missing mesh is simply left
     * unset.
     */
    public static final IUnlistedProperty<Object> FRAME_MESH = new IUnlistedProperty<Object>() {
        public String getName() { return "glass_frame_mesh"; }
        @Override public boolean isValid(Object value) { return value != null; }
        @Override public Class<Object> getType() { return Object.class; }
        public String valueToString(Object value) { return value.toString(); }
    };
    public static final IUnlistedProperty<Integer> FRAME_LIGHT = new IUnlistedProperty<Integer>() {
        public String getName() { return "glass_frame_light"; }
        @Override public boolean isValid(Integer value) { return value != null; }
        @Override public Class<Integer> getType() { return Integer.class; }
        @Override public String valueToString(Integer value) { return value.toString(); }
    };
    public static final IUnlistedProperty<Object> PANE_MESH = new IUnlistedProperty<Object>() {
        public String getName() { return "glass_pane_mesh"; }
        @Override public boolean isValid(Object value) { return value != null; }
        @Override public Class<Object> getType() { return Object.class; }
        public String valueToString(Object value) { return value.toString(); }
    };

    /**
     * The default state uses size 1, which is also the value metadata decoding falls back to.
     */
    public BlockProgrammableGlass(String name) { super(name); func_180632_j(func_176223_P().func_177226_a(SIZE, 1)); }

    @Override protected BlockStateContainer func_180661_e() { return new ExtendedBlockState(this,
            new IProperty[]{ROTATED, DEPTH, TOP, BOTTOM, LEFT, RIGHT, INNER_TL, INNER_TR, INNER_BL, INNER_BR, SIZE},
            new IUnlistedProperty[]{FRAME_MESH, FRAME_LIGHT, PANE_MESH}); }
    /**
     * Packs the state into metadata. At depth 0 the value is the rotated bit plus size times two,
     * so size 2 rotated gives 5. With a depth it is 4 + depth*2 + rotated, so depth 1 gives 6 or 7
     * and depth 2 gives 8 or 9, and size is dropped.
     */
    @Override public int func_176201_c(IBlockState state) { int rotated = state.func_177229_b(ROTATED) ? 1 : 0; int depth = state.func_177229_b(DEPTH); return depth == 0 ? rotated | (state.func_177229_b(SIZE) << 1) : 4 + depth * 2 + rotated; }
    /**
     * Reverses the packing. Values below 6 take size from bits 1 and 2, values 6 to 9 give depth
     * (meta-4)/2 with size 1, and 10 or more give depth 0 with size 1. Size is then capped at 1,
     * so meta 5 decodes as rotated with size 1.
     */
    @Override public IBlockState func_176203_a(int meta) { int size = meta < 6 ? (meta >> 1) & 3 : 1; int depth = meta >= 6 && meta < 10 ? (meta - 4) / 2 : 0; return func_176223_P().func_177226_a(ROTATED, (meta & 1) != 0).func_177226_a(SIZE, size < 3 ? Math.min(size, 1) : 1).func_177226_a(DEPTH, depth); }

    @Override public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        // The frame is drawn on its own when the glass is unframed or any frame appearance
        // override is set: a non-negative front, interior or exterior choice, or the tile flag.
        boolean separateFrame = tile instanceof TileEntityProgrammableGlass
                && (!((TileEntityProgrammableGlass) tile).isFramed()
                        || ((TileEntityProgrammableGlass) tile).frameAppearance.front >= 0
                        || ((TileEntityProgrammableGlass) tile).frameAppearance.interior >= 0
                        || ((TileEntityProgrammableGlass) tile).frameAppearance.exteriorChoice() >= 0
                        || ((TileEntityProgrammableGlass) tile).frameAppearance.tile);
        // A separate frame or a flat corner clears all eight edge and inner-corner flags so the
        // block model draws no joins; otherwise the superclass computes them.
        IBlockState actual = separateFrame
                || PanelJoins.flatCorner(state, world, pos) != null
                ? state.func_177226_a(TOP, false).func_177226_a(BOTTOM, false).func_177226_a(LEFT, false).func_177226_a(RIGHT, false).func_177226_a(INNER_TL, false).func_177226_a(INNER_TR, false).func_177226_a(INNER_BL, false).func_177226_a(INNER_BR, false)
                : super.func_176221_a(state, world, pos);
        // Size comes from the tile when one is present, which brings back a size of 2; without a
        // tile, the stored value is capped at 1.
        return tile instanceof TileEntityProgrammableGlass
                ? actual.func_177226_a(SIZE, ((TileEntityProgrammableGlass) tile).getSize())
                : actual.func_177226_a(SIZE, Math.min((Integer) actual.func_177229_b(SIZE), 1));
    }
    /**
     * A neighbour without a programmable glass tile counts as joining, while programmable glass
     * joins only when its join setting is on.
     */
    @Override protected boolean joinsAt(IBlockAccess world, BlockPos pos) { TileEntity tile = world.func_175625_s(pos); return !(tile instanceof TileEntityProgrammableGlass) || ((TileEntityProgrammableGlass) tile).isJoin(); }
    @Override public boolean hasTileEntity(IBlockState state) { return true; }
    @Override public TileEntity createTileEntity(World world, IBlockState state) { return new TileEntityProgrammableGlass(); }
    @Override public BlockRenderLayer func_180664_k() { return BlockRenderLayer.SOLID; }
    /**
     * The base layer is solid, but the block is accepted in the solid, cutout-mipped and
     * translucent passes; the lightmap method below checks which pass the pane mesh belongs to.
     */
    @Override public boolean canRenderInLayer(IBlockState state, BlockRenderLayer layer) { return layer == BlockRenderLayer.SOLID || layer == BlockRenderLayer.CUTOUT_MIPPED || layer == BlockRenderLayer.TRANSLUCENT; }

    @SideOnly(Side.CLIENT) @Override public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntity raw = world.func_175625_s(pos);
        // A missing tile, or a block inside a vehicle world, leaves the state without meshes.
        if (!(raw instanceof TileEntityProgrammableGlass) || world instanceof VehicleWorld) return state;
        TileEntityProgrammableGlass tile = (TileEntityProgrammableGlass) raw;
        Object frame = tile.frameChunkMesh;
        Object pane = tile.paneTerrainMesh;
        IExtendedBlockState extended = (IExtendedBlockState) state;
        // Both meshes were read before this call, so when either publication is still missing the
        // proxy is notified and this pass still uses the meshes read above, which may be null.
        if ((tile.frameChunkPublication == null || tile.paneTerrainPublication == null)
                && EvmeVel.proxy != null) {
            EvmeVel.proxy.glassFrameAppearanceChanged(tile);
        }
        if (frame != null) {
            // Combined light uses frameChunkLight as the minimum block light. When that level is
            // above zero, the low 16 bits are replaced with 0xf0, which is full block light in the
            // packed lightmap, and sky light in the high bits is kept.
            int light = world.func_175626_b(pos, tile.frameChunkLight);
            if (tile.frameChunkLight > 0) light = (light & ~0xffff) | 0xf0;
            extended = extended.withProperty(FRAME_MESH, frame).withProperty(FRAME_LIGHT, light);
        }
        if (pane != null) extended = extended.withProperty(PANE_MESH, pane);
        return extended;
    }

    @SideOnly(Side.CLIENT) @Override public int func_185484_c(IBlockState state, IBlockAccess world, BlockPos pos) {
        if (state instanceof IExtendedBlockState) {
            IExtendedBlockState extended = (IExtendedBlockState) state;
            // In the render pass matching the pane mesh's layer, GlassPaneTerrain supplies the
            // light. Any other pass uses the frame's stored light, and the default applies when
            // neither is set.
            BlockRenderLayer pane = GlassPaneTerrain.layer(extended.getValue(PANE_MESH));
            if (pane != null && MinecraftForgeClient.getRenderLayer() == pane) {
                return GlassPaneTerrain.light(world, pos);
            }
            Integer light = extended.getValue(FRAME_LIGHT);
            if (light != null) return light;
        }
        return super.func_185484_c(state, world, pos);
    }

    /**
     * Writes the tile's settings to a ProgrammableGlassSettings compound on the picked stack,
     * using the same keys that placement reads back. Without a tile it writes the defaults that
     * placement also assumes: the state's size, shade 0, join and framed true, tint 1, material
     * -1, stretch off and layout 1. Corner glass skips the navigation settings.
     */
    @Override public ItemStack getPickBlock(IBlockState state, RayTraceResult target, World world, BlockPos pos, EntityPlayer player) { ItemStack stack = new ItemStack(this); NBTTagCompound settings = new NBTTagCompound(); TileEntity te = world.func_175625_s(pos); settings.func_74768_a("Size", te instanceof TileEntityProgrammableGlass ? ((TileEntityProgrammableGlass) te).getSize() : ((Integer) state.func_177229_b(SIZE)).intValue()); settings.func_74768_a("Shade", te instanceof TileEntityProgrammableGlass ? ((TileEntityProgrammableGlass) te).getShade() : 0); settings.func_74757_a("Join", !(te instanceof TileEntityProgrammableGlass) || ((TileEntityProgrammableGlass) te).isJoin()); settings.func_74768_a("Tint", te instanceof TileEntityProgrammableGlass ? ((TileEntityProgrammableGlass) te).getTint() : 1); settings.func_74768_a("Material", te instanceof TileEntityProgrammableGlass ? ((TileEntityProgrammableGlass) te).getMaterial() : -1); settings.func_74757_a("Stretch", te instanceof TileEntityProgrammableGlass && ((TileEntityProgrammableGlass) te).isStretch()); settings.func_74768_a("LayoutMode", te instanceof TileEntityProgrammableGlass ? ((TileEntityProgrammableGlass) te).getTextureLayout() : 1); settings.func_74757_a("Framed", !(te instanceof TileEntityProgrammableGlass) || ((TileEntityProgrammableGlass) te).isFramed()); if (te instanceof TileEntityProgrammableGlass) { ((TileEntityProgrammableGlass) te).textureJoin().write(new NbtPrimitiveData(settings)); ((TileEntityProgrammableGlass) te).frameAppearance.write(settings); ((TileEntityProgrammableGlass) te).glassPlayback.writeSettings(settings); } if (te instanceof TileEntityProgrammableGlass && !(this instanceof BlockProgrammableCornerGlass)) ((TileEntityProgrammableGlass) te).writeNavigationSettings(settings); stack.func_77983_a("ProgrammableGlassSettings", settings); return stack; }
    /**
     * Runs on the server only. A stored TextureJoinDirection overrides Join, and direction 0 means
     * no join. Size goes into the block state only when it is between 0 and 2 at depth 0, and flag
     * 3 also tells clients. Layout falls back from LayoutMode to Stretch (which gives 0) and then
     * to 1, tint falls back to 1, framed to true and material to -1. A settings compound without
     * Size reads as size 0. The panel faces opposite the placer's horizontal facing.
     */
    @Override public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) { super.func_180633_a(world, pos, state, placer, stack); if (world.field_72995_K) return; NBTTagCompound settings = stack.func_77942_o() && stack.func_77978_p().func_150297_b("ProgrammableGlassSettings", 10) ? stack.func_77978_p().func_74775_l("ProgrammableGlassSettings") : null; int size = settings == null ? ((Integer) state.func_177229_b(SIZE)).intValue() : settings.func_74762_e("Size"); int shade = settings == null ? 0 : settings.func_74762_e("Shade"); boolean join = settings == null || !settings.func_74764_b("Join") || settings.func_74767_n("Join"); if (size >= 0 && size <= 2 && ((Integer) state.func_177229_b(DEPTH)).intValue() == 0) world.func_180501_a(pos, state.func_177226_a(SIZE, size), 3); TileEntity te = world.func_175625_s(pos); if (te instanceof TileEntityProgrammableGlass) { if (settings != null && settings.func_150297_b("TextureJoinDirection", 3)) { TextureJoinSettings policy = TextureJoinSettings.read(new NbtPrimitiveData(settings)); ((TileEntityProgrammableGlass) te).setTextureJoin(policy); join = policy.direction != 0; } if (settings != null) { ((TileEntityProgrammableGlass) te).frameAppearance.read(settings); ((TileEntityProgrammableGlass) te).glassPlayback.read(settings); } if (settings != null && !(this instanceof BlockProgrammableCornerGlass)) { TileEntityProgrammableGlass glass = (TileEntityProgrammableGlass) te; if (settings.func_74762_e("GlassVehicleDisplay") == -5) glass.setVehicleDisplay(-5); glass.setNavigationChannels(ChannelData.read(settings, "NavigationChannels", ChannelList.EMPTY)); } ((TileEntityProgrammableGlass) te).setPanelFacing(placer.func_174811_aO().func_176734_d()); ((TileEntityProgrammableGlass) te).setSize(size); ((TileEntityProgrammableGlass) te).setShade(shade); ((TileEntityProgrammableGlass) te).setMaterial(settings != null && settings.func_150297_b("Material", 3) ? settings.func_74762_e("Material") : -1); ((TileEntityProgrammableGlass) te).setTextureLayout(settings != null && settings.func_150297_b("LayoutMode", 3) ? settings.func_74762_e("LayoutMode") : settings != null && settings.func_74767_n("Stretch") ? 0 : 1); ((TileEntityProgrammableGlass) te).setJoin(join); ((TileEntityProgrammableGlass) te).setAppearance(settings != null && settings.func_150297_b("Tint", 3) ? settings.func_74762_e("Tint") : 1, settings == null || !settings.func_74764_b("Framed") || settings.func_74767_n("Framed")); } }
    /**
     * Vehicle display hits are handled first. Otherwise only a sneaking creative player using the
     * main hand opens GUI 4, on the server, and true is returned on both sides so the client also
     * counts the click as used.
     */
    @Override public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing face, float x, float y, float z) { if (GlassVehicleDisplayHit.use(world, pos, state, player, hand)) return true; if (hand != EnumHand.MAIN_HAND || !player.func_70093_af() || !player.field_71075_bZ.field_75098_d) return false; if (!world.field_72995_K) player.openGui(EvmeVel.instance, 4, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()); return true; }
    /**
     * Liquid, fog, viewpoint and entity-in-material queries all defer to WaterloggedParts.
     */
    @Override public Boolean isAABBInsideMaterial(World world, BlockPos pos, AxisAlignedBB box, Material material) { return WaterloggedParts.intersects(world, pos, box, material); }
    public Boolean isAABBInsideLiquid(World world, BlockPos pos, AxisAlignedBB box) { return WaterloggedParts.liquid(world, pos, box); }
    @SideOnly(Side.CLIENT) @Override public Vec3d getFogColor(World world, BlockPos pos, IBlockState state, Entity entity, Vec3d original, float partialTicks) { return WaterloggedParts.fogColor(world, pos, entity, original, partialTicks); }
    public IBlockState getStateAtViewpoint(IBlockState state, IBlockAccess world, BlockPos pos, Vec3d point) { return WaterloggedParts.viewpoint(state, world, pos, point); }
    public Boolean isEntityInsideMaterial(IBlockAccess world, BlockPos pos, IBlockState state, Entity entity, double height, Material material, boolean head) { return WaterloggedParts.entity(world, pos, entity, height, material, head); }
    /**
     * Emits the brighter of any waterlogged light and the frame's light, counting the frame only
     * while framed; a null world counts as having no tile.
     */
    @Override public int getLightValue(IBlockState state, IBlockAccess world, BlockPos pos) { TileEntity tile = world == null ? null : world.func_175625_s(pos); return Math.max(WaterloggedParts.light(world, pos), tile instanceof TileEntityProgrammableGlass && ((TileEntityProgrammableGlass) tile).isFramed() ? ((TileEntityProgrammableGlass) tile).frameAppearance.light() : 0); }
}
