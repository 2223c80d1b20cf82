// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import java.util.List;
import java.util.Random;
import net.minecraft.block.material.EnumPushReaction;
import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.registry.RegistryNamespaced;
import net.minecraft.world.Explosion;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

public class Block extends net.minecraftforge.registries.IForgeRegistryEntry.Impl<Block> {
    public static final RegistryNamespaced<ResourceLocation, Block> field_149771_c = new RegistryNamespaced<ResourceLocation, Block>() {
        // A name the registry does not hold answers air, its default.
        @Override public Block func_82594_a(ResourceLocation key) { Block b = ForgeRegistries.BLOCKS.getValue(key); return b != null ? b : net.minecraft.init.Blocks.field_150350_a; }
        @Override public boolean func_148741_d(ResourceLocation key) { return ForgeRegistries.BLOCKS.containsKey(key); }
        @Override public java.util.Set<ResourceLocation> func_148742_b() { return ForgeRegistries.BLOCKS.getKeys(); }
        @Override public ResourceLocation func_177774_c(Block b) { return b.getRegistryName(); }
        @Override public java.util.Iterator<Block> iterator() { return ForgeRegistries.BLOCKS.iterator(); }
    };
    public static final RegistryNamespaced<ResourceLocation, Block> REGISTRY = field_149771_c;
    public static final AxisAlignedBB field_185505_j = new AxisAlignedBB(0, 0, 0, 1, 1, 1);
    public static final AxisAlignedBB field_185506_k = null;
    private static final java.util.List<Block> BY_ID = new java.util.ArrayList<>();

    protected boolean field_149787_q;
    protected int field_149786_r;
    protected boolean field_149785_s;
    protected int field_149784_t;
    protected boolean field_149783_u;
    protected float field_149782_v;
    protected float field_149781_w;
    protected boolean field_149789_z;
    protected boolean field_149758_A = true;
    protected SoundType field_149762_H = SoundType.field_185851_d;
    public float field_149765_K = 0.6F;
    protected final Material field_149764_J;
    protected final MapColor field_181083_K;
    protected final BlockStateContainer field_176227_L;
    private IBlockState defaultState;
    private String translationKey = "";
    private CreativeTabs displayOnCreativeTab;
    private int id;

    public Block(Material material, MapColor color) {
        this.field_149764_J = material;
        this.field_181083_K = color;
        this.field_176227_L = func_180661_e();
        func_180632_j(field_176227_L.func_177621_b());
        this.field_149787_q = func_149662_c(func_176223_P());
        this.field_149786_r = field_149787_q ? 255 : 0;
        this.field_149785_s = !material.func_76228_b();
        // Ids here follow construction order, one per new Block; Minecraft's come from the block
        // registry when the block is registered.
        synchronized (BY_ID) { id = BY_ID.size(); BY_ID.add(this); }
    }
    public Block(Material material) { this(material, material.func_151565_r()); }

    // Registry and lookups
    public static boolean func_149680_a(Block a, Block b) { return a != null && b != null && (a == b || a.equals(b)); }
    public static int func_149682_b(Block b) { return b == null ? 0 : b.id; }
    public static Block func_149729_e(int id) {
        synchronized (BY_ID) { Block b = id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : null; return b != null ? b : net.minecraft.init.Blocks.field_150350_a; }
    }
    /** Forge's part when a save is opened: the blocks it names take its ids, the others the lowest ids it leaves free. */
    public static void takeIds(java.util.Map<Block, Integer> saved, java.util.Set<Integer> reserved) {
        // Minecraft's Block has no such method. Example: with A, B and C at ids 0, 1 and 2, saved
        // {B=0} and reserved {1}, B takes 0, A skips 0 and 1 to take 2, and C takes 3, since free
        // only rises; an id left null, such as 1, looks up as air.
        synchronized (BY_ID) {
            java.util.List<Block> all = new java.util.ArrayList<>(BY_ID);
            BY_ID.clear();
            saved.forEach(Block::placeAt);
            int free = 0;
            for (Block b : all) {
                if (b == null || saved.containsKey(b)) continue;
                while (reserved.contains(free) || free < BY_ID.size() && BY_ID.get(free) != null) free++;
                placeAt(b, free);
            }
        }
    }
    private static void placeAt(Block b, int id) {
        while (BY_ID.size() <= id) BY_ID.add(null);
        BY_ID.set(id, b);
        b.id = id;
    }
    public static int func_176210_f(IBlockState s) {
        Block b = s.func_177230_c();
        return func_149682_b(b) + (b.func_176201_c(s) << 12);
    }
    public static IBlockState func_176220_d(int id) {
        Block b = func_149729_e(id & 4095);
        return b.func_176203_a(id >> 12 & 15);
    }
    public static Block func_149634_a(Item item) {
        return item instanceof net.minecraft.item.ItemBlock ib ? ib.func_179223_d() : net.minecraft.init.Blocks.field_150350_a;
    }
    public static Block func_149684_b(String name) {
        ResourceLocation key = new ResourceLocation(name);
        if (field_149771_c.func_148741_d(key)) return field_149771_c.func_82594_a(key);
        try { return func_149729_e(Integer.parseInt(name)); } catch (NumberFormatException e) { return null; }
    }
    public static Block getBlockFromName(String name) { return func_149684_b(name); }

    // State
    protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this); }
    public BlockStateContainer func_176194_O() { return field_176227_L; }
    protected final void func_180632_j(IBlockState state) { defaultState = state; }
    public final IBlockState func_176223_P() { return defaultState; }
    public final IBlockState getDefaultState() { return defaultState; }
    public IBlockState func_176203_a(int meta) { return func_176223_P(); }
    public IBlockState getStateFromMeta(int meta) { return func_176203_a(meta); }
    public int func_176201_c(IBlockState state) {
        if (!state.func_177227_a().isEmpty())
            throw new IllegalArgumentException("Don't know how to convert " + state + " back into data...");
        return 0;
    }
    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) { return state; }
    public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) { return state; }
    public IBlockState func_185499_a(IBlockState state, Rotation rot) { return state; }
    public IBlockState func_185471_a(IBlockState state, Mirror mirror) { return state; }
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer) {
        return func_176203_a(meta);
    }
    public IBlockState getStateForPlacement(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer, EnumHand hand) {
        return func_180642_a(world, pos, facing, hitX, hitY, hitZ, meta, placer);
    }

    // Properties set by subclasses
    public Block func_149672_a(SoundType s) { field_149762_H = s; return this; }
    public SoundType func_185467_w() { return field_149762_H; }
    public SoundType getSoundType(IBlockState state, World world, BlockPos pos, Entity entity) { return field_149762_H; }
    public Block func_149713_g(int v) { field_149786_r = v; return this; }
    public Block func_149715_a(float v) { field_149784_t = (int) (15.0F * v); return this; }
    public Block func_149752_b(float v) { field_149781_w = v * 3.0F; return this; }
    public Block func_149711_c(float v) {
        field_149782_v = v;
        if (field_149781_w < v * 5.0F) field_149781_w = v * 5.0F;
        return this;
    }
    public Block func_149722_s() { func_149711_c(-1.0F); return this; }
    public Block func_149675_a(boolean v) { field_149789_z = v; return this; }
    public boolean func_149653_t() { return field_149789_z; }
    public Block func_149663_c(String key) { translationKey = key; return this; }
    public String func_149739_a() { return "tile." + translationKey; }
    public String func_149732_F() { return net.minecraft.client.resources.I18n.func_135052_a(func_149739_a() + ".name"); }
    public Block func_149647_a(CreativeTabs tab) { displayOnCreativeTab = tab; return this; }
    public CreativeTabs func_149708_J() { return displayOnCreativeTab; }
    public Block func_149649_H() { field_149758_A = false; return this; }
    public boolean func_149740_M() { return false; }
    public boolean func_181623_g() { return !field_149764_J.func_76220_a() && !field_149764_J.func_76224_d(); }
    public boolean func_149716_u() { return false; }

    public Material func_149688_a(IBlockState state) { return field_149764_J; }
    public MapColor func_180659_g(IBlockState state, IBlockAccess world, BlockPos pos) { return field_181083_K; }
    public float func_176195_g(IBlockState state, World world, BlockPos pos) { return field_149782_v; }
    public float func_149638_a(Entity exploder) { return field_149781_w / 5.0F; }
    public float getExplosionResistance(World world, BlockPos pos, Entity exploder, Explosion explosion) { return func_149638_a(exploder); }
    public float func_180647_a(IBlockState state, EntityPlayer player, World world, BlockPos pos) {
        // The player is ignored, so every block mines at 1 / hardness / 30 per tick, e.g. hardness
        // 1.5 gives about 0.022; Forge multiplies by the player's dig speed and divides by 100
        // instead of 30 when the block can't be harvested.
        float h = state.func_185887_b(world, pos);
        return h < 0.0F ? 0.0F : 1.0F / h / 30.0F;
    }
    public int func_149717_k(IBlockState state) { return field_149786_r; }
    public int getLightOpacity(IBlockState state, IBlockAccess world, BlockPos pos) { return func_149717_k(state); }
    public int func_149750_m(IBlockState state) { return field_149784_t; }
    public int getLightValue(IBlockState state, IBlockAccess world, BlockPos pos) { return func_149750_m(state); }
    public boolean func_149710_n(IBlockState state) { return field_149783_u; }
    public boolean func_176209_a(IBlockState state, boolean hitIfLiquid) { return true; }
    public boolean func_176225_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        AxisAlignedBB box = state.func_185900_c(world, pos);
        switch (side) {
            case DOWN: if (box.minY > 0.0D) return true; break;
            case UP: if (box.maxY < 1.0D) return true; break;
            case NORTH: if (box.minZ > 0.0D) return true; break;
            case SOUTH: if (box.maxZ < 1.0D) return true; break;
            case WEST: if (box.minX > 0.0D) return true; break;
            default: if (box.maxX < 1.0D) return true;
        }
        return !world.func_180495_p(pos.func_177972_a(side)).doesSideBlockRendering(world, pos.func_177972_a(side), side.func_176734_d());
    }
    public boolean func_149686_d(IBlockState state) { return true; }
    public boolean func_149662_c(IBlockState state) { return true; }
    public boolean func_149730_j(IBlockState state) { return field_149787_q; }
    public boolean func_149721_r(IBlockState state) { return state.func_185904_a().func_76218_k() && state.func_185917_h() && !state.func_185897_m(); }
    public boolean func_185481_k(IBlockState state) { return false; }
    public boolean func_176205_b(IBlockAccess world, BlockPos pos) { return !field_149764_J.func_76230_c(); }
    public boolean func_176200_f(IBlockAccess world, BlockPos pos) { return field_149764_J.func_76222_j(); }
    public boolean isAir(IBlockState state, IBlockAccess world, BlockPos pos) { return state.func_185904_a() == Material.field_151579_a; }
    public boolean isReplaceable(IBlockAccess world, BlockPos pos) { return func_176200_f(world, pos); }
    public boolean isSideSolid(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        return state.func_185914_p() && state.func_185917_h();
    }
    public boolean isNormalCube(IBlockState state, IBlockAccess world, BlockPos pos) { return state.func_185915_l(); }
    public boolean doesSideBlockRendering(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) { return state.func_185914_p(); }
    public boolean canRenderInLayer(IBlockState state, BlockRenderLayer layer) { return func_180664_k() == layer; }
    public BlockRenderLayer func_180664_k() { return BlockRenderLayer.SOLID; }
    public EnumBlockRenderType func_149645_b(IBlockState state) { return EnumBlockRenderType.MODEL; }
    public int func_185484_c(IBlockState state, IBlockAccess world, BlockPos pos) {
        int i = world.func_175626_b(pos, state.func_185906_d());
        if (i == 0 && state.func_177230_c() instanceof BlockSlab) i = world.func_175626_b(pos.func_177977_b(), state.func_185906_d());
        return i;
    }
    public EnumPushReaction func_149656_h(IBlockState state) { return field_149764_J.func_186274_m(); }
    public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing face) { return BlockFaceShape.SOLID; }
    public boolean func_149659_a(Explosion explosion) { return true; }
    /**
     * Always true here; Forge's refuses the ender dragon its immune blocks and defers to the
     * wither's own check for withers and their skulls.
     */
    public boolean canEntityDestroy(IBlockState state, IBlockAccess world, BlockPos pos, Entity entity) { return true; }
    public boolean canConnectRedstone(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        return state.func_185897_m() && side != null;
    }
    public boolean shouldCheckWeakPower(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) { return state.func_185915_l(); }
    public Boolean isAABBInsideMaterial(World world, BlockPos pos, AxisAlignedBB box, Material material) { return null; }
    /**
     * Always the colour passed in; Forge's gives an underwater tint for water and a fixed colour
     * for lava.
     */
    public Vec3d getFogColor(World world, BlockPos pos, IBlockState state, Entity entity, Vec3d original, float partialTicks) { return original; }

    // Shapes
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) { return field_185505_j; }
    public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world, BlockPos pos) { return state.func_185900_c(world, pos); }
    public AxisAlignedBB func_180640_a(IBlockState state, World world, BlockPos pos) { return state.func_185900_c(world, pos).func_186670_a(pos); }
    protected static void func_185492_a(BlockPos pos, AxisAlignedBB mask, List<AxisAlignedBB> out, AxisAlignedBB box) {
        if (box != field_185506_k) {
            AxisAlignedBB b = box.func_186670_a(pos);
            if (mask.func_72326_a(b)) out.add(b);
        }
    }
    public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB mask, List<AxisAlignedBB> out, Entity entity, boolean actual) {
        func_185492_a(pos, mask, out, state.func_185890_d(world, pos));
    }
    public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos, Vec3d start, Vec3d end) {
        return func_185503_a(pos, start, end, state.func_185900_c(world, pos));
    }
    protected RayTraceResult func_185503_a(BlockPos pos, Vec3d start, Vec3d end, AxisAlignedBB box) {
        Vec3d a = start.func_178786_a(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        Vec3d b = end.func_178786_a(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        RayTraceResult r = box.func_72327_a(a, b);
        return r == null ? null : new RayTraceResult(r.field_72307_f.func_72441_c(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()), r.field_178784_b, pos);
    }

    // Hooks the world calls
    public void func_176213_c(World world, BlockPos pos, IBlockState state) {}
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        if (hasTileEntity(state) && !(this instanceof BlockContainer)) world.func_175713_t(pos);
    }
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {}
    public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos fromPos) {}
    public void onNeighborChange(IBlockAccess world, BlockPos pos, BlockPos neighbor) {}
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ) {
        return false;
    }
    public void func_180649_a(World world, BlockPos pos, EntityPlayer player) {}
    public void func_180650_b(World world, BlockPos pos, IBlockState state, Random rand) {}
    public void func_180645_a(World world, BlockPos pos, IBlockState state, Random rand) { func_180650_b(world, pos, state, rand); }
    public void func_180655_c(IBlockState state, World world, BlockPos pos, Random rand) {}
    public int func_149738_a(World world) { return 10; }
    public boolean func_189539_a(IBlockState state, World world, BlockPos pos, int id, int param) { return false; }
    public void func_176208_a(World world, BlockPos pos, IBlockState state, EntityPlayer player) {}
    public void func_176206_d(World world, BlockPos pos, IBlockState state) {}
    public void func_180634_a(World world, BlockPos pos, IBlockState state, Entity entity) {}
    public void func_176199_a(World world, BlockPos pos, Entity entity) {}
    public boolean func_176196_c(World world, BlockPos pos) { return world.func_180495_p(pos).func_177230_c().func_176200_f(world, pos); }
    public boolean func_176198_a(World world, BlockPos pos, EnumFacing side) { return func_176196_c(world, pos); }
    public boolean removedByPlayer(IBlockState state, World world, BlockPos pos, EntityPlayer player, boolean willHarvest) {
        func_176208_a(world, pos, state, player);
        return world.func_180501_a(pos, net.minecraft.init.Blocks.field_150350_a.func_176223_P(), world.field_72995_K ? 11 : 3);
    }
    public void func_180657_a(World world, EntityPlayer player, BlockPos pos, IBlockState state, TileEntity te, ItemStack stack) {
        // Only drops the items, at fortune 0; Minecraft also counts the mined stat, adds hunger
        // exhaustion, and applies silk touch and the tool's Fortune level.
        func_176226_b(world, pos, state, 0);
    }

    // Redstone
    public boolean func_149744_f(IBlockState state) { return false; }
    public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) { return 0; }
    public int func_176211_b(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) { return 0; }
    public boolean func_149740_a(IBlockState state) { return false; }
    public int func_180641_l(IBlockState state, World world, BlockPos pos) { return 0; }

    // Tile entities
    public boolean hasTileEntity(IBlockState state) { return this instanceof ITileEntityProvider; }
    private String harvestTool;
    private int harvestLevel = -1;
    public void setHarvestLevel(String toolClass, int level) { harvestTool = toolClass; harvestLevel = level; }
    /** A block whose material needs a tool drops only for a player holding something. */
    public boolean canHarvestBlock(IBlockAccess world, BlockPos pos, EntityPlayer player) {
        IBlockState state = world.func_180495_p(pos);
        // setHarvestLevel's tool and level are never read here; Forge compares them with the held
        // tool's harvest level and otherwise asks the player.
        if (state.func_185904_a().func_76229_l()) return true;
        return player != null && !player.func_184614_ca().func_190926_b();
    }
    public boolean canSilkHarvest(World world, BlockPos pos, IBlockState state, EntityPlayer player) {
        return func_149686_d(state) && !hasTileEntity(state);
    }
    public TileEntity createTileEntity(World world, IBlockState state) {
        return this instanceof ITileEntityProvider p ? p.func_149915_a(world, func_176201_c(state)) : null;
    }

    // Drops and items
    public Item func_180660_a(IBlockState state, Random rand, int fortune) { return Item.func_150898_a(this); }
    public int func_180651_a(IBlockState state) { return 0; }
    public int func_149745_a(Random rand) { return 1; }
    public int quantityDropped(IBlockState state, int fortune, Random random) { return func_149745_a(random); }
    public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world, BlockPos pos, IBlockState state, int fortune) {
        Random rand = world instanceof World w ? w.field_73012_v : new Random();
        int count = quantityDropped(state, fortune, rand);
        for (int i = 0; i < count; i++) {
            Item item = func_180660_a(state, rand, fortune);
            if (item != net.minecraft.init.Items.field_190931_a) drops.add(new ItemStack(item, 1, func_180651_a(state)));
        }
    }
    public final void func_176226_b(World world, BlockPos pos, IBlockState state, int fortune) { func_180653_a(world, pos, state, 1.0F, fortune); }
    public void func_180653_a(World world, BlockPos pos, IBlockState state, float chance, int fortune) {
        // No harvest-drops event is fired, so nothing else can change the drops or the chance, and
        // snapshot restoring is not checked, unlike Forge.
        if (world.field_72995_K) return;
        NonNullList<ItemStack> drops = NonNullList.func_191196_a();
        getDrops(drops, world, pos, state, fortune);
        for (ItemStack s : drops) if (world.field_73012_v.nextFloat() <= chance) func_180635_a(world, pos, s);
    }
    public static void func_180635_a(World world, BlockPos pos, ItemStack stack) {
        // Drops spawn at the exact block centre and the doTileDrops rule is not checked; Minecraft
        // checks that rule and places each drop at a random point in the middle half of the block.
        if (world.field_72995_K || stack.func_190926_b()) return;
        EntityItem e = new EntityItem(world, pos.func_177958_n() + 0.5D, pos.func_177956_o() + 0.5D, pos.func_177952_p() + 0.5D, stack);
        e.func_174869_p();
        world.func_72838_d(e);
    }
    public ItemStack func_185473_a(World world, BlockPos pos, IBlockState state) { return new ItemStack(Item.func_150898_a(this), 1, func_180651_a(state)); }
    public ItemStack getPickBlock(IBlockState state, RayTraceResult target, World world, BlockPos pos, EntityPlayer player) { return func_185473_a(world, pos, state); }
    public void func_149666_a(CreativeTabs tab, NonNullList<ItemStack> items) { items.add(new ItemStack(this)); }

    @Override public String toString() { return "Block{" + getRegistryName() + "}"; }
    /** The block's lines in its item's tooltip. */
    public void addInformation(ItemStack stack, World world, List<String> tooltip, net.minecraft.client.util.ITooltipFlag flag) { }
}
