// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.init;

import java.util.Random;
import net.minecraft.block.*;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/** The vanilla blocks, registered under minecraft: names when this class is first used. */
public class Blocks {
    public static final Block field_150350_a = reg("air", new BlockAir_());
    public static final Block field_150348_b = reg("stone", new BlockStone());
    public static final Block STONE = field_150348_b;
    public static final Block field_150349_c = reg("grass", plain(Material.field_151577_b));
    public static final Block field_150346_d = reg("dirt", plain(Material.field_151578_c));
    public static final Block field_150347_e = reg("cobblestone", plain(Material.field_151576_e));
    public static final Block field_150344_f = reg("planks", plain(Material.field_151575_d));
    public static final Block field_150345_g = reg("sapling", new BlockBush_());
    public static final Block field_150357_h = reg("bedrock", plain(Material.field_151576_e).func_149722_s());
    public static final Block field_150358_i = reg("flowing_water", new BlockLiquid_(Material.field_151586_h));
    public static final Block field_150355_j = reg("water", new BlockLiquid_(Material.field_151586_h));
    public static final Block field_150356_k = reg("flowing_lava", new BlockLiquid_(Material.field_151587_i));
    public static final Block field_150353_l = reg("lava", new BlockLiquid_(Material.field_151587_i));
    public static final Block field_150354_m = reg("sand", plain(Material.field_151595_p));
    public static final Block field_150351_n = reg("gravel", plain(Material.field_151595_p));
    public static final Block field_150366_p = reg("iron_ore", new BlockOre_());
    public static final Block field_150364_r = reg("log", new BlockLog_());
    public static final Block field_150363_s = reg("log2", new BlockLog_());
    public static final Block field_150362_t = reg("leaves", new BlockLeaves_());
    public static final Block field_150361_u = reg("leaves2", new BlockLeaves_());
    public static final Block field_150360_v = reg("sponge", new BlockSponge_());
    public static final Block field_150359_w = reg("glass", new BlockGlass(Material.field_151592_s, false));
    public static final Block field_150368_y = reg("lapis_block", plain(Material.field_151573_f));
    public static final Block field_150324_C = reg("bed", new BlockBed());
    public static final Block field_150331_J = reg("piston", new BlockPistonBase(false));
    public static final Block field_150332_K = reg("piston_head", new BlockPistonExtension());
    public static final Block field_150325_L = reg("wool", new BlockColored(Material.field_151580_n));
    public static final Block field_180384_M = reg("piston_extension", new BlockPistonMoving());
    public static final Block field_150340_R = reg("gold_block", plain(Material.field_151573_f));
    public static final Block GOLD_BLOCK = field_150340_R;
    public static final Block field_150339_S = reg("iron_block", plain(Material.field_151573_f));
    public static final Block field_150334_T = reg("double_stone_slab", new BlockSlab_(true));
    public static final Block field_150333_U = reg("stone_slab", new BlockSlab_(false));
    public static final Block field_150336_V = reg("brick_block", plain(Material.field_151576_e));
    public static final Block field_150343_Z = reg("obsidian", plain(Material.field_151576_e));
    public static final Block field_150478_aa = reg("torch", new BlockTorch_());
    public static final Block field_150476_ad = reg("oak_stairs", new BlockStairs_(field_150344_f.func_176223_P()));
    public static final Block field_150486_ae = reg("chest", new BlockChest(BlockChest.Type.BASIC));
    public static final Block CHEST = field_150486_ae;
    public static final Block field_150488_af = reg("redstone_wire", new BlockRedstoneWire_());
    public static final Block field_150484_ah = reg("diamond_block", plain(Material.field_151573_f));
    public static final Block DIAMOND_BLOCK = field_150484_ah;
    public static final Block field_150462_ai = reg("crafting_table", plain(Material.field_151575_d));
    public static final Block field_150464_aj = reg("wheat", new BlockBush_());
    public static final Block field_150460_al = reg("furnace", new BlockFurnace_(false));
    public static final Block field_150472_an = reg("standing_sign", new BlockSign_());
    public static final Block field_180413_ao = reg("wooden_door", new BlockDoor_(Material.field_151575_d));
    public static final Block field_150444_as = reg("wall_sign", new BlockSign_());
    public static final Block field_150442_at = reg("lever", new BlockLever_());
    public static final Block field_150456_au = reg("stone_pressure_plate", new BlockPressurePlate_(Material.field_151576_e, BlockPressurePlate.Sensitivity.MOBS));
    public static final Block field_150454_av = reg("iron_door", new BlockDoor_(Material.field_151573_f));
    public static final Block field_150452_aw = reg("wooden_pressure_plate", new BlockPressurePlate_(Material.field_151575_d, BlockPressurePlate.Sensitivity.EVERYTHING));
    public static final Block field_150431_aC = reg("snow_layer", new BlockSnow_());
    public static final Block field_150432_aD = reg("ice", new BlockBreakable_(Material.field_151588_w));
    public static final Block field_150433_aE = reg("snow", plain(Material.field_151596_z));
    public static final Block field_150434_aF = reg("cactus", new BlockCactus_());
    public static final Block field_150436_aH = reg("reeds", new BlockReed_());
    public static final Block field_180407_aO = reg("fence", new BlockFence_());
    public static final Block field_150423_aK = reg("pumpkin", new BlockPumpkin_());
    public static final Block field_150426_aN = reg("glowstone", plain(Material.field_151592_s).func_149715_a(1.0F));
    public static final Block field_150415_aT = reg("trapdoor", new BlockTrapDoor_(Material.field_151575_d));
    public static final Block field_150417_aV = reg("stonebrick", plain(Material.field_151576_e));
    public static final Block field_150420_aW = reg("brown_mushroom_block", new BlockHugeMushroom_());
    public static final Block field_150410_aZ = reg("glass_pane", new BlockPane_());
    public static final Block field_150440_ba = reg("melon_block", new BlockMelon_());
    public static final Block field_150395_bd = reg("vine", new BlockVine_());
    public static final Block field_150379_bu = reg("redstone_lamp", plain(Material.field_151591_t));
    public static final Block field_150374_bv = reg("lit_redstone_lamp", plain(Material.field_151591_t).func_149715_a(1.0F));
    public static final Block field_150376_bx = reg("wooden_slab", new BlockSlab_(false));
    public static final Block field_150477_bB = reg("ender_chest", new BlockChest_(BlockChest.Type.BASIC));
    public static final Block field_150475_bE = reg("emerald_block", plain(Material.field_151573_f));
    public static final Block field_150483_bI = reg("command_block", new BlockCommand_());
    public static final Block field_150447_bR = reg("trapped_chest", new BlockChest(BlockChest.Type.TRAP));
    public static final Block field_150445_bS = reg("light_weighted_pressure_plate", new BlockPressurePlateWeighted_(Material.field_151573_f, 15));
    public static final Block field_150443_bT = reg("heavy_weighted_pressure_plate", new BlockPressurePlateWeighted_(Material.field_151573_f, 150));
    public static final Block field_150451_bX = reg("redstone_block", new BlockPower_());
    public static final Block REDSTONE_BLOCK = field_150451_bX;
    public static final Block field_150371_ca = reg("quartz_block", plain(Material.field_151576_e));
    public static final Block field_150409_cd = reg("dropper", new BlockDispenser_());
    public static final Block field_180400_cw = reg("iron_trapdoor", new BlockTrapDoor_(Material.field_151573_f));
    public static final Block field_150407_cf = reg("hay_block", plain(Material.field_151577_b));
    public static final Block field_150404_cg = reg("carpet", new BlockCarpet_());
    public static final Block field_150405_ch = reg("hardened_clay", plain(Material.field_151576_e));
    public static final Block field_150403_cj = reg("packed_ice", plain(Material.field_151598_x));
    public static final Block field_150398_cm = reg("double_plant", new BlockDoublePlant());
    public static final Block field_150399_cn = reg("stained_glass", new BlockGlass(Material.field_151592_s, false));
    public static final Block field_150397_co = reg("stained_glass_pane", new BlockPane_());
    public static final Block field_180398_cJ = reg("sea_lantern", plain(Material.field_151592_s).func_149715_a(1.0F));
    public static final Block field_185778_de = reg("frosted_ice", new BlockBreakable_(Material.field_151588_w));
    public static final Block field_190987_dv = reg("purple_shulker_box", plain(Material.field_151576_e));
    public static final Block field_192443_dR = reg("concrete", new BlockColored(Material.field_151576_e));
    public static final Block field_150467_bQ = reg("anvil", plain(Material.field_151574_g));

    static {
        try { Class.forName("net.minecraft.init.Items"); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }
    private static Block reg(String name, Block b) {
        b.setRegistryName(new ResourceLocation(name));
        b.func_149663_c(name);
        if (!ForgeRegistries.BLOCKS.containsKey(b.getRegistryName())) ForgeRegistries.BLOCKS.register(b);
        return b;
    }
    private static Block plain(Material m) { return new Block(m); }

    // Vanilla block kinds whose constructors are not public.
    static final class BlockAir_ extends Block {
        BlockAir_() { super(Material.field_151579_a); }
        @Override public net.minecraft.util.EnumBlockRenderType func_149645_b(IBlockState s) { return net.minecraft.util.EnumBlockRenderType.INVISIBLE; }
        @Override public net.minecraft.util.math.AxisAlignedBB func_180646_a(IBlockState s, net.minecraft.world.IBlockAccess w, net.minecraft.util.math.BlockPos p) { return field_185506_k; }
        @Override public boolean func_149662_c(IBlockState s) { return false; }
        @Override public boolean func_149686_d(IBlockState s) { return false; }
        @Override public boolean func_176200_f(net.minecraft.world.IBlockAccess w, net.minecraft.util.math.BlockPos p) { return true; }
        @Override public boolean isAir(IBlockState s, net.minecraft.world.IBlockAccess w, net.minecraft.util.math.BlockPos p) { return true; }
        @Override public boolean func_176209_a(IBlockState s, boolean hitIfLiquid) { return false; }
        @Override public net.minecraft.block.state.BlockFaceShape func_193383_a(net.minecraft.world.IBlockAccess w, IBlockState s, net.minecraft.util.math.BlockPos p, net.minecraft.util.EnumFacing f) { return net.minecraft.block.state.BlockFaceShape.UNDEFINED; }
    }
    static final class BlockBush_ extends BlockBush { BlockBush_() { super(); } }
    static final class BlockLiquid_ extends BlockLiquid { BlockLiquid_(Material m) { super(m); } }
    static final class BlockOre_ extends BlockOre { BlockOre_() { super(); } }
    static final class BlockLog_ extends BlockLog { BlockLog_() { super(); } }
    static final class BlockLeaves_ extends BlockLeaves { BlockLeaves_() { super(); } }
    static final class BlockSponge_ extends BlockSponge { BlockSponge_() { super(); } }
    static final class BlockTorch_ extends BlockTorch { BlockTorch_() { super(); } }
    static final class BlockStairs_ extends BlockStairs { BlockStairs_(IBlockState s) { super(s); } }
    static final class BlockChest_ extends BlockChest { BlockChest_(BlockChest.Type t) { super(t); } }
    static final class BlockRedstoneWire_ extends BlockRedstoneWire { BlockRedstoneWire_() { super(); } }
    static final class BlockFurnace_ extends BlockFurnace { BlockFurnace_(boolean burning) { super(burning); } }
    static final class BlockSign_ extends BlockSign { BlockSign_() { super(); } }
    static final class BlockDoor_ extends BlockDoor { BlockDoor_(Material m) { super(m); } }
    static final class BlockLever_ extends BlockLever { BlockLever_() { super(); } }
    static final class BlockPressurePlate_ extends BlockPressurePlate { BlockPressurePlate_(Material m, BlockPressurePlate.Sensitivity s) { super(m, s); } }
    static final class BlockPressurePlateWeighted_ extends BlockPressurePlateWeighted { BlockPressurePlateWeighted_(Material m, int max) { super(m, max); } }
    static final class BlockSnow_ extends BlockSnow { BlockSnow_() { super(); } }
    static final class BlockBreakable_ extends BlockBreakable { BlockBreakable_(Material m) { super(m, false); } }
    static final class BlockCactus_ extends BlockCactus { BlockCactus_() { super(); } }
    static final class BlockReed_ extends BlockReed { BlockReed_() { super(); } }
    static final class BlockFence_ extends BlockFence { BlockFence_() { super(); } }
    static final class BlockPumpkin_ extends BlockPumpkin { BlockPumpkin_() { super(); } }
    static final class BlockTrapDoor_ extends BlockTrapDoor { BlockTrapDoor_(Material m) { super(m); } }
    static final class BlockHugeMushroom_ extends BlockHugeMushroom { BlockHugeMushroom_() { super(); } }
    static final class BlockPane_ extends BlockPane { BlockPane_() { super(); } }
    static final class BlockMelon_ extends BlockMelon { BlockMelon_() { super(); } }
    static final class BlockVine_ extends BlockVine { BlockVine_() { super(); } }
    static final class BlockCarpet_ extends BlockCarpet { BlockCarpet_() { super(); } }
    static final class BlockSlab_ extends BlockSlab {
        private final boolean isDouble;
        BlockSlab_(boolean isDouble) {
            super(Material.field_151576_e);
            this.isDouble = isDouble;
            field_149787_q = isDouble;
            IBlockState s = field_176227_L.func_177621_b();
            if (!isDouble) s = s.func_177226_a(field_176554_a, BlockSlab.EnumBlockHalf.BOTTOM);
            func_180632_j(s);
        }
        @Override public boolean func_176552_j() { return isDouble; }
        @Override public String func_150002_b(int meta) { return func_149739_a(); }
        @Override public net.minecraft.block.properties.IProperty<?> func_176551_l() { return field_176554_a; }
        @Override public Comparable<?> func_185674_a(net.minecraft.item.ItemStack stack) { return BlockSlab.EnumBlockHalf.BOTTOM; }
        @Override public IBlockState func_176203_a(int meta) { return isDouble ? func_176223_P() : func_176223_P().func_177226_a(field_176554_a, (meta & 8) == 0 ? BlockSlab.EnumBlockHalf.BOTTOM : BlockSlab.EnumBlockHalf.TOP); }
        @Override public int func_176201_c(IBlockState s) { return !isDouble && s.func_177229_b(field_176554_a) == BlockSlab.EnumBlockHalf.TOP ? 8 : 0; }
        @Override protected net.minecraft.block.state.BlockStateContainer func_180661_e() {
            return new net.minecraft.block.state.BlockStateContainer(this, new net.minecraft.block.properties.IProperty[] {field_176554_a});
        }
    }
    static final class BlockCommand_ extends BlockContainer {
        BlockCommand_() { super(Material.field_151573_f); }
        @Override public TileEntity func_149915_a(World w, int meta) { return new net.minecraft.tileentity.TileEntityCommandBlock(); }
        @Override public net.minecraft.util.EnumBlockRenderType func_149645_b(IBlockState s) { return net.minecraft.util.EnumBlockRenderType.MODEL; }
    }
    static final class BlockDispenser_ extends BlockContainer {
        BlockDispenser_() { super(Material.field_151576_e); }
        @Override public TileEntity func_149915_a(World w, int meta) { return new net.minecraft.tileentity.TileEntityDropper(); }
        @Override public net.minecraft.util.EnumBlockRenderType func_149645_b(IBlockState s) { return net.minecraft.util.EnumBlockRenderType.MODEL; }
    }
    static final class BlockPower_ extends Block {
        BlockPower_() { super(Material.field_151573_f); }
        @Override public boolean func_149744_f(IBlockState s) { return true; }
        @Override public int func_180656_a(IBlockState s, net.minecraft.world.IBlockAccess w, net.minecraft.util.math.BlockPos p, net.minecraft.util.EnumFacing f) { return 15; }
    }
}
