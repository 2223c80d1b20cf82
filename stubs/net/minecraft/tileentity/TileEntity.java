// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.tileentity;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Mirror;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityDispatcher;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.fml.common.registry.GameRegistry;

public abstract class TileEntity implements ICapabilitySerializable<NBTTagCompound> {
    public static final AxisAlignedBB INFINITE_EXTENT_AABB = new AxisAlignedBB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    /**
     * Only these eight vanilla ids resolve here, besides what GameRegistry.TILE_ENTITIES holds;
     * Minecraft 1.12.2 registers every vanilla tile entity, so an id such as hopper gives null
     * from func_190200_a here unless that map has it.
     */
    private static final Map<ResourceLocation, Class<? extends TileEntity>> VANILLA = new HashMap<>();
    static {
        func_190560_a("chest", TileEntityChest.class);
        func_190560_a("furnace", TileEntityFurnace.class);
        func_190560_a("sign", TileEntitySign.class);
        func_190560_a("dropper", TileEntityDropper.class);
        func_190560_a("dispenser", TileEntityDispenser.class);
        func_190560_a("brewing_stand", TileEntityBrewingStand.class);
        func_190560_a("command_block", TileEntityCommandBlock.class);
        func_190560_a("piston", TileEntityPiston.class);
    }

    protected World field_145850_b;
    protected BlockPos field_174879_c = BlockPos.field_177992_a;
    protected boolean field_145846_f;
    private int field_145847_g = -1;
    protected Block field_145854_h;
    private NBTTagCompound customTileData;
    private CapabilityDispatcher capabilities;

    public TileEntity() { capabilities = net.minecraftforge.event.ForgeEventFactory.gatherCapabilities(this); }

    private static void func_190560_a(String id, Class<? extends TileEntity> c) { VANILLA.put(new ResourceLocation(id), c); }
    @Nullable public static ResourceLocation func_190559_a(Class<? extends TileEntity> c) {
        for (Map.Entry<ResourceLocation, Class<? extends TileEntity>> e : VANILLA.entrySet()) if (e.getValue() == c) return e.getKey();
        return GameRegistry.TILE_ENTITIES.inverse().get(c);
    }
    @Nullable public static TileEntity func_190200_a(World world, NBTTagCompound tag) {
        String id = tag.func_74779_i("id");
        ResourceLocation key = new ResourceLocation(id);
        Class<? extends TileEntity> c = GameRegistry.TILE_ENTITIES.get(key);
        if (c == null) c = VANILLA.get(key);
        if (c == null) return null;
        TileEntity te;
        try { te = c.getDeclaredConstructor().newInstance(); }
        catch (ReflectiveOperationException e) { return null; }
        te.func_190201_b(world);
        te.func_145839_a(tag);
        return te;
    }

    public World func_145831_w() { return field_145850_b; }
    public void func_145834_a(World world) { field_145850_b = world; }
    protected void func_190201_b(World world) { func_145834_a(world); }
    public boolean func_145830_o() { return field_145850_b != null; }
    public BlockPos func_174877_v() { return field_174879_c; }
    public void func_174878_a(BlockPos pos) { field_174879_c = pos.func_185334_h(); }

    public void func_145839_a(NBTTagCompound tag) {
        field_174879_c = new BlockPos(tag.func_74762_e("x"), tag.func_74762_e("y"), tag.func_74762_e("z"));
        if (tag.func_150297_b("ForgeData", 10)) customTileData = tag.func_74775_l("ForgeData");
        if (capabilities != null && tag.func_150297_b("ForgeCaps", 10)) capabilities.deserializeNBT(tag.func_74775_l("ForgeCaps"));
    }
    public NBTTagCompound func_189515_b(NBTTagCompound tag) { return writeInternal(tag); }
    private NBTTagCompound writeInternal(NBTTagCompound tag) {
        ResourceLocation id = func_190559_a(getClass());
        if (id == null) throw new RuntimeException(getClass() + " is missing a mapping! This is a bug!");
        tag.func_74778_a("id", id.toString());
        tag.func_74768_a("x", field_174879_c.func_177958_n());
        tag.func_74768_a("y", field_174879_c.func_177956_o());
        tag.func_74768_a("z", field_174879_c.func_177952_p());
        if (customTileData != null) tag.func_74782_a("ForgeData", customTileData);
        if (capabilities != null) tag.func_74782_a("ForgeCaps", capabilities.serializeNBT());
        return tag;
    }
    public NBTTagCompound writeToNBT(NBTTagCompound tag) { return func_189515_b(tag); }
    public void readFromNBT(NBTTagCompound tag) { func_145839_a(tag); }
    public NBTTagCompound getTileData() { if (customTileData == null) customTileData = new NBTTagCompound(); return customTileData; }

    public int func_145832_p() {
        if (field_145847_g == -1) {
            IBlockState s = field_145850_b.func_180495_p(field_174879_c);
            field_145847_g = s.func_177230_c().func_176201_c(s);
        }
        return field_145847_g;
    }
    public Block func_145838_q() {
        if (field_145854_h == null && field_145850_b != null) field_145854_h = field_145850_b.func_180495_p(field_174879_c).func_177230_c();
        return field_145854_h;
    }
    public void func_145836_u() { field_145854_h = null; field_145847_g = -1; }
    public void func_70296_d() {
        if (field_145850_b != null) {
            IBlockState s = field_145850_b.func_180495_p(field_174879_c);
            field_145847_g = s.func_177230_c().func_176201_c(s);
            field_145850_b.func_175646_b(field_174879_c, this);
            if (func_145838_q() != net.minecraft.init.Blocks.field_150350_a) field_145850_b.func_175666_e(field_174879_c, func_145838_q());
        }
    }
    public double func_145835_a(double x, double y, double z) {
        double dx = field_174879_c.func_177958_n() + 0.5D - x, dy = field_174879_c.func_177956_o() + 0.5D - y, dz = field_174879_c.func_177952_p() + 0.5D - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double func_145833_n() { return 4096.0D; }
    public boolean func_145837_r() { return field_145846_f; }
    public void func_145843_s() { field_145846_f = true; }
    public void func_145829_t() { field_145846_f = false; }
    public boolean func_145842_c(int id, int type) { return false; }
    public boolean func_183000_F() { return false; }
    public void func_189667_a(Rotation rotation) {}
    public void func_189668_a(Mirror mirror) {}

    @Nullable public SPacketUpdateTileEntity func_189518_D_() { return null; }
    public NBTTagCompound func_189517_E_() { return writeInternal(new NBTTagCompound()); }
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity pkt) {}
    public void handleUpdateTag(NBTTagCompound tag) { func_145839_a(tag); }

    public void onLoad() {}
    public void onChunkUnload() {}
    /**
     * Always compares blocks; Forge does this only for classes under net.minecraft and otherwise
     * refreshes on any state change.
     */
    public boolean shouldRefresh(World world, BlockPos pos, IBlockState oldState, IBlockState newState) { return oldState.func_177230_c() != newState.func_177230_c(); }
    /**
     * Always the one-block box at the position; Forge's version depends on the block, widening it
     * for chests and otherwise using the collision box or an unbounded box.
     */
    public AxisAlignedBB getRenderBoundingBox() { return new AxisAlignedBB(field_174879_c, field_174879_c.func_177982_a(1, 1, 1)); }
    public boolean hasFastRenderer() { return false; }
    public boolean shouldRenderInPass(int pass) { return pass == 0; }
    public boolean canRenderBreaking() { return false; }
    public void onLoadFinished() {}

    @Override public boolean hasCapability(Capability<?> capability, @Nullable EnumFacing facing) {
        return capabilities != null && capabilities.hasCapability(capability, facing);
    }
    @Override @Nullable public <T> T getCapability(Capability<T> capability, @Nullable EnumFacing facing) {
        return capabilities == null ? null : capabilities.getCapability(capability, facing);
    }
    @Override public NBTTagCompound serializeNBT() { return func_189515_b(new NBTTagCompound()); }
    @Override public void deserializeNBT(NBTTagCompound tag) { func_145839_a(tag); }
}
