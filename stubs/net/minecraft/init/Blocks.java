// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.init;

import java.util.Random;
import net.minecraft.block.*;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/** The vanilla blocks, registered under minecraft: names when this class is first used. */
public class Blocks {
    public static final Block field_150350_a = reg("air", new BlockAir_());
    public static final Block field_150348_b = reg("stone", new BlockStone());
    public static final Block STONE = field_150348_b;
    /**
     * Grass, dirt, sand, gravel and the other blocks made through plain() are bare Blocks here,
     * while the game gives each its own block class and behaviour.
     */
    public static final Block field_150349_c = reg("grass", plain(Material.field_151577_b));
    public static final Block field_150346_d = reg("dirt", plain(Material.field_151578_c));
    public static final Block field_150347_e = reg("cobblestone", "stonebrick", plain(Material.field_151576_e));
    public static final Block field_150344_f = reg("planks", "wood", plain(Material.field_151575_d));
    /**
     * This is a plain bush here. The game's sapling is a BlockSapling that grows into a tree.
     */
    public static final Block field_150345_g = reg("sapling", new BlockBush());
    public static final Block field_150357_h = reg("bedrock", plain(Material.field_151576_e).func_149722_s());
    /**
     * Flowing and still liquids share one class here, while the game uses a dynamic liquid for the
     * flowing form and a static one for the still form.
     */
    public static final Block field_150358_i = reg("flowing_water", "water", new BlockLiquid_(Material.field_151586_h));
    public static final Block field_150355_j = reg("water", new BlockLiquid_(Material.field_151586_h));
    public static final Block field_150356_k = reg("flowing_lava", "lava", new BlockLiquid_(Material.field_151587_i));
    public static final Block field_150353_l = reg("lava", new BlockLiquid_(Material.field_151587_i));
    public static final Block field_150354_m = reg("sand", plain(Material.field_151595_p));
    public static final Block field_150351_n = reg("gravel", plain(Material.field_151595_p));
    public static final Block field_150366_p = reg("iron_ore", "oreIron", new BlockOre());
    public static final Block field_150364_r = reg("log", new BlockOldLog());
    public static final Block field_150363_s = reg("log2", "log", new BlockNewLog());
    public static final Block field_150362_t = reg("leaves", new BlockOldLeaf());
    public static final Block field_150361_u = reg("leaves2", "leaves", new BlockNewLeaf());
    public static final Block field_150360_v = reg("sponge", new BlockSponge());
    public static final Block field_150359_w = reg("glass", new BlockGlass(Material.field_151592_s, false));
    public static final Block field_150368_y = reg("lapis_block", "blockLapis", plain(Material.field_151573_f));
    public static final Block field_150324_C = reg("bed", new BlockBed());
    public static final Block field_150331_J = reg("piston", "pistonBase", new BlockPistonBase(false));
    public static final Block field_150332_K = reg("piston_head", "pistonBase", new BlockPistonExtension());
    public static final Block field_150325_L = reg("wool", "cloth", new BlockColored(Material.field_151580_n));
    public static final Block field_180384_M = reg("piston_extension", new BlockPistonMoving());
    public static final Block field_150340_R = reg("gold_block", "blockGold", plain(Material.field_151573_f));
    public static final Block GOLD_BLOCK = field_150340_R;
    public static final Block field_150339_S = reg("iron_block", "blockIron", plain(Material.field_151573_f));
    public static final Block field_150334_T = reg("double_stone_slab", "stoneSlab", new BlockStoneSlab(true));
    public static final Block field_150333_U = reg("stone_slab", "stoneSlab", new BlockStoneSlab(false));
    public static final Block field_150336_V = reg("brick_block", "brick", plain(Material.field_151576_e));
    public static final Block field_150343_Z = reg("obsidian", plain(Material.field_151576_e));
    public static final Block field_150478_aa = reg("torch", new BlockTorch());
    public static final Block field_150476_ad = reg("oak_stairs", "stairsWood", new BlockStairs(field_150344_f.func_176223_P()));
    public static final Block field_150486_ae = reg("chest", new BlockChest(BlockChest.Type.BASIC));
    public static final Block CHEST = field_150486_ae;
    public static final Block field_150488_af = reg("redstone_wire", "redstoneDust", new BlockRedstoneWire());
    public static final Block field_150484_ah = reg("diamond_block", "blockDiamond", plain(Material.field_151573_f));
    public static final Block DIAMOND_BLOCK = field_150484_ah;
    public static final Block field_150462_ai = reg("crafting_table", "workbench", plain(Material.field_151575_d));
    /**
     * This is a bush here, while the game's wheat is a crop block with an age property.
     */
    public static final Block field_150464_aj = reg("wheat", "crops", new BlockBush());
    public static final Block field_150460_al = reg("furnace", new BlockFurnace(false));
    public static final Block field_150472_an = reg("standing_sign", "sign", new BlockSign());
    public static final Block field_180413_ao = reg("wooden_door", "doorOak", new BlockDoor(Material.field_151575_d));
    public static final Block field_150444_as = reg("wall_sign", "sign", new BlockSign());
    public static final Block field_150442_at = reg("lever", new BlockLever());
    public static final Block field_150456_au = reg("stone_pressure_plate", "pressurePlateStone", new BlockPressurePlate(Material.field_151576_e, BlockPressurePlate.Sensitivity.MOBS));
    public static final Block field_150454_av = reg("iron_door", "doorIron", new BlockDoor(Material.field_151573_f));
    public static final Block field_150452_aw = reg("wooden_pressure_plate", "pressurePlateWood", new BlockPressurePlate(Material.field_151575_d, BlockPressurePlate.Sensitivity.EVERYTHING));
    public static final Block field_150431_aC = reg("snow_layer", "snow", new BlockSnow());
    /**
     * Ice and frosted ice are breakable blocks here that never melt, unlike the game's ice blocks.
     */
    public static final Block field_150432_aD = reg("ice", new BlockBreakable(Material.field_151588_w, false));
    public static final Block field_150433_aE = reg("snow", plain(Material.field_151596_z));
    public static final Block field_150434_aF = reg("cactus", new BlockCactus());
    public static final Block field_150436_aH = reg("reeds", new BlockReed());
    public static final Block field_180407_aO = reg("fence", new BlockFence());
    public static final Block field_150423_aK = reg("pumpkin", new BlockPumpkin());
    public static final Block field_150426_aN = reg("glowstone", "lightgem", plain(Material.field_151592_s).func_149715_a(1.0F));
    public static final Block field_150415_aT = reg("trapdoor", new BlockTrapDoor(Material.field_151575_d));
    public static final Block field_150417_aV = reg("stonebrick", "stonebricksmooth", plain(Material.field_151576_e));
    public static final Block field_150420_aW = reg("brown_mushroom_block", "mushroom", new BlockHugeMushroom());
    public static final Block field_150410_aZ = reg("glass_pane", "thinGlass", new BlockPane());
    public static final Block field_150440_ba = reg("melon_block", "melon", new BlockMelon());
    public static final Block field_150395_bd = reg("vine", new BlockVine());
    public static final Block field_150379_bu = reg("redstone_lamp", "redstoneLight", plain(Material.field_151591_t));
    public static final Block field_150374_bv = reg("lit_redstone_lamp", "redstoneLight", plain(Material.field_151591_t).func_149715_a(1.0F));
    /**
     * This is built as a stone slab, while the game's wooden slab has a class of its own with wood
     * material.
     */
    public static final Block field_150376_bx = reg("wooden_slab", "woodSlab", new BlockStoneSlab(false));
    /**
     * This is a basic chest, while the game's ender chest is a block of its own whose contents
     * belong to each player.
     */
    public static final Block field_150477_bB = reg("ender_chest", "enderChest", new BlockChest(BlockChest.Type.BASIC));
    public static final Block field_150475_bE = reg("emerald_block", "blockEmerald", plain(Material.field_151573_f));
    public static final Block field_150483_bI = reg("command_block", "commandBlock", new BlockCommandBlock());
    public static final Block field_150447_bR = reg("trapped_chest", "chestTrap", new BlockChest(BlockChest.Type.TRAP));
    public static final Block field_150445_bS = reg("light_weighted_pressure_plate", "weightedPlate_light", new BlockPressurePlateWeighted(Material.field_151573_f, 15));
    public static final Block field_150443_bT = reg("heavy_weighted_pressure_plate", "weightedPlate_heavy", new BlockPressurePlateWeighted(Material.field_151573_f, 150));
    public static final Block field_150451_bX = reg("redstone_block", "blockRedstone", new BlockCompressedPowered());
    public static final Block REDSTONE_BLOCK = field_150451_bX;
    public static final Block field_150371_ca = reg("quartz_block", "quartzBlock", plain(Material.field_151576_e));
    public static final Block field_150409_cd = reg("dropper", new BlockDropper());
    public static final Block field_180400_cw = reg("iron_trapdoor", "ironTrapdoor", new BlockTrapDoor(Material.field_151573_f));
    public static final Block field_150407_cf = reg("hay_block", "hayBlock", plain(Material.field_151577_b));
    public static final Block field_150404_cg = reg("carpet", "woolCarpet", new BlockCarpet());
    public static final Block field_150405_ch = reg("hardened_clay", "clayHardened", plain(Material.field_151576_e));
    public static final Block field_150403_cj = reg("packed_ice", "icePacked", plain(Material.field_151598_x));
    public static final Block field_150398_cm = reg("double_plant", "doublePlant", new BlockDoublePlant());
    public static final Block field_150399_cn = reg("stained_glass", "stainedGlass", new BlockStainedGlass(Material.field_151592_s));
    public static final Block field_150397_co = reg("stained_glass_pane", "thinStainedGlass", new BlockPane());
    public static final Block field_180398_cJ = reg("sea_lantern", "seaLantern", plain(Material.field_151592_s).func_149715_a(1.0F));
    public static final Block field_185778_de = reg("frosted_ice", "frostedIce", new BlockBreakable(Material.field_151588_w, false));
    public static final Block field_190987_dv = reg("purple_shulker_box", "shulkerBoxPurple", plain(Material.field_151576_e));
    public static final Block field_192443_dR = reg("concrete", new BlockColored(Material.field_151576_e));
    public static final Block field_150467_bQ = reg("anvil", plain(Material.field_151574_g));

    static {
        // Loading this class also loads Items, which the game's Blocks does not do.
        try { Class.forName("net.minecraft.init.Items"); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }
    private static Block reg(String name, Block b) { return reg(name, name, b); }
    // key: the block's translation key where the game's differs from its registry name.
    private static Block reg(String name, String key, Block b) {
        b.setRegistryName(new ResourceLocation(name));
        b.func_149663_c(key);
        // A name already in the registry is left as it is, so the field then holds a block the
        // registry never returns. The game's fields are always the registered blocks.
        if (!ForgeRegistries.BLOCKS.containsKey(b.getRegistryName())) ForgeRegistries.BLOCKS.register(b);
        return b;
    }
    private static Block plain(Material m) { return new Block(m); }

    // Air and the liquids, never carried or copied, keep kinds of their own here.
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
    static final class BlockLiquid_ extends BlockLiquid { BlockLiquid_(Material m) { super(m); } }
}
