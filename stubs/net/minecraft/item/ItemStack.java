// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

public final class ItemStack {
    public static final ItemStack field_190927_a = new ItemStack((Item) null);
    private final Item item;
    private int count;
    private int damage;
    private NBTTagCompound tag;
    private NBTTagCompound capNbt;
    private net.minecraftforge.common.capabilities.ICapabilityProvider capabilities;

    public ItemStack(Block block) { this(block, 1); }
    public ItemStack(Block block, int count) { this(block, count, 0); }
    public ItemStack(Block block, int count, int damage) { this(Item.func_150898_a(block), count, damage); }
    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this(item, count, 0); }
    public ItemStack(Item item, int count, int damage) { this(item, count, damage, null); }
    public ItemStack(Item item, int count, int damage, NBTTagCompound capNbt) {
        this.item = item; this.count = count; this.damage = Math.max(0, damage); this.capNbt = capNbt;
    }
    public ItemStack(NBTTagCompound nbt) {
        String id = nbt.func_74779_i("id");
        // A numeric id string finds no item here; vanilla's lookup also accepts numbers.
        Item found = id.isEmpty() ? null : Item.field_150901_e.func_82594_a(new ResourceLocation(id));
        this.item = found; this.count = nbt.func_74771_c("Count"); this.damage = Math.max(0, nbt.func_74765_d("Damage"));
        if (nbt.func_150297_b("tag", 10)) this.tag = nbt.func_74775_l("tag").func_74737_b();
        if (nbt.func_150297_b("ForgeCaps", 10)) this.capNbt = nbt.func_74775_l("ForgeCaps");
    }

    public boolean func_190926_b() { return this == field_190927_a || item == null || item == net.minecraft.init.Items.field_190931_a || count <= 0 || damage < -32768 || damage > 65535; }
    public Item func_77973_b() { return func_190926_b() ? net.minecraft.init.Items.field_190931_a : item; }
    public int func_190916_E() { return func_190926_b() ? 0 : count; }
    public void func_190920_e(int size) { count = size; }
    public void func_190917_f(int n) { func_190920_e(count + n); }
    public void func_190918_g(int n) { func_190917_f(-n); }
    public int func_77960_j() { return damage; }
    public int func_77952_i() { return damage; }
    public void func_77964_b(int meta) { damage = Math.max(0, meta); }
    public int func_77976_d() { return func_190926_b() ? 64 : item.getItemStackLimit(this); }
    public boolean func_77985_e() { return func_77976_d() > 1 && (!func_77984_f() || damage == 0); }
    public boolean func_77984_f() { return !func_190926_b() && item.func_77612_l() > 0 && !(tag != null && tag.func_74767_n("Unbreakable")); }
    public int func_77958_k() { return func_190926_b() ? 0 : item.func_77612_l(); }
    public boolean func_77942_o() { return !func_190926_b() && tag != null; }
    public NBTTagCompound func_77978_p() { return tag; }
    public void func_77982_d(NBTTagCompound nbt) { tag = nbt; }
    public void func_77983_a(String key, net.minecraft.nbt.NBTBase value) { func_190925_c(null); tag.func_74782_a(key, value); }
    public NBTTagCompound func_179543_a(String key) { return tag != null && tag.func_150297_b(key, 10) ? tag.func_74775_l(key) : null; }
    public NBTTagCompound func_190925_c(String key) {
        if (tag == null) tag = new NBTTagCompound();
        if (key == null) return tag;
        if (!tag.func_150297_b(key, 10)) tag.func_74782_a(key, new NBTTagCompound());
        return tag.func_74775_l(key);
    }
    public ItemStack func_151001_c(String name) { func_190925_c("display").func_74778_a("Name", name); return this; }
    public boolean func_82837_s() { NBTTagCompound d = func_179543_a("display"); return d != null && d.func_150297_b("Name", 8); }
    public String func_82833_r() {
        NBTTagCompound display = func_179543_a("display");
        if (display != null && display.func_150297_b("Name", 8)) return display.func_74779_i("Name");
        if (display != null && display.func_150297_b("LocName", 8)) return net.minecraft.client.resources.I18n.func_135052_a(display.func_74779_i("LocName"));
        return func_77973_b().func_77653_i(this);
    }
    public String func_77977_a() { return func_77973_b().func_77667_c(this); }

    public ItemStack func_77946_l() {
        if (func_190926_b()) return field_190927_a;
        NBTTagCompound forgeCaps = serializeCaps();
        ItemStack copy = new ItemStack(item, count, damage, forgeCaps != null ? forgeCaps : capNbt);
        if (tag != null) copy.tag = tag.func_74737_b();
        return copy;
    }
    public ItemStack func_77979_a(int amount) {
        int n = Math.min(amount, count);
        ItemStack part = func_77946_l(); part.func_190920_e(n); func_190918_g(n); return part;
    }
    public NBTTagCompound func_77955_b(NBTTagCompound nbt) {
        ResourceLocation name = item == null ? null : item.getRegistryName();
        nbt.func_74778_a("id", name == null ? "minecraft:air" : name.toString());
        nbt.func_74774_a("Count", (byte) count);
        nbt.func_74777_a("Damage", (short) damage);
        if (tag != null) nbt.func_74782_a("tag", tag.func_74737_b());
        NBTTagCompound forgeCaps = serializeCaps();
        if (forgeCaps != null) nbt.func_74782_a("ForgeCaps", forgeCaps);
        return nbt;
    }
    public NBTTagCompound serializeNBT() { return func_77955_b(new NBTTagCompound()); }
    /**
     * Always true here, so equality checks ignore capabilities; Forge asks the providers whether
     * they are compatible.
     */
    public boolean areCapsCompatible(ItemStack other) { return true; }
    private NBTTagCompound serializeCaps() {
        if (!(caps() instanceof net.minecraftforge.common.util.INBTSerializable)) return null;
        Object out = ((net.minecraftforge.common.util.INBTSerializable<?>) caps()).serializeNBT();
        return out instanceof NBTTagCompound && !((NBTTagCompound) out).func_150296_c().isEmpty() ? (NBTTagCompound) out : null;
    }
    /**
     * Built lazily from initCapabilities alone; Forge builds them when the stack is made and also
     * gathers AttachCapabilitiesEvent providers.
     */
    private net.minecraftforge.common.capabilities.ICapabilityProvider caps() {
        if (capabilities == null && !func_190926_b()) capabilities = item.initCapabilities(this, capNbt);
        return capabilities;
    }
    public boolean hasCapability(net.minecraftforge.common.capabilities.Capability<?> cap, net.minecraft.util.EnumFacing side) { return caps() != null && caps().hasCapability(cap, side); }
    public <T> T getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, net.minecraft.util.EnumFacing side) { return caps() == null ? null : caps().getCapability(cap, side); }

    public boolean func_77969_a(ItemStack other) { return !other.func_190926_b() && item == other.item && damage == other.damage; }
    public void func_179548_a(net.minecraft.world.World world, net.minecraft.block.state.IBlockState state, net.minecraft.util.math.BlockPos pos, net.minecraft.entity.player.EntityPlayer player) {
        func_77973_b().func_179218_a(this, world, state, pos, player);
    }
    public java.util.List<String> func_82840_a(net.minecraft.entity.player.EntityPlayer player, net.minecraft.client.util.ITooltipFlag flag) {
        // Vanilla adds formatting, enchantments, modifiers, advanced details and fires
        // ItemTooltipEvent; here only the name and addInformation lines appear.
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add(func_82833_r());
        func_77973_b().func_77624_a(this, player == null ? null : player.field_70170_p, lines, flag);
        return lines;
    }
    public boolean func_77951_h() { return func_77984_f() && damage > 0; }
    public int func_77988_m() { return func_77973_b().func_77626_a(this); }
    public void func_77974_b(net.minecraft.world.World world, net.minecraft.entity.EntityLivingBase entity, int timeLeft) { func_77973_b().func_77615_a(this, world, entity, timeLeft); }
    public ItemStack func_77950_b(net.minecraft.world.World world, net.minecraft.entity.EntityLivingBase entity) { return func_77973_b().func_77654_b(this, world, entity); }
    public net.minecraft.util.EnumActionResult func_179546_a(net.minecraft.entity.player.EntityPlayer player, net.minecraft.world.World world, net.minecraft.util.math.BlockPos pos,
            net.minecraft.util.EnumHand hand, net.minecraft.util.EnumFacing side, float hitX, float hitY, float hitZ) {
        if (world.field_72995_K) return func_77973_b().func_180614_a(player, world, pos, hand, side, hitX, hitY, hitZ);
        // On the server, as Forge's onPlaceItemIntoWorld: the blocks the use placed go to PlaceEvent listeners, with the
        // stack as it was before the use; a cancelled event puts the blocks back and leaves the stack unused.
        int size = count, meta = damage;
        NBTTagCompound before = tag == null ? null : tag.func_74737_b();
        world.captureBlockSnapshots = !(func_77973_b() instanceof ItemBucket);
        net.minecraft.util.EnumActionResult result;
        try {
            result = func_77973_b().func_180614_a(player, world, pos, hand, side, hitX, hitY, hitZ);
        } finally {
            world.captureBlockSnapshots = false;
        }
        java.util.List<net.minecraftforge.common.util.BlockSnapshot> placed = new java.util.ArrayList<>(world.capturedBlockSnapshots);
        world.capturedBlockSnapshots.clear();
        if (result != net.minecraft.util.EnumActionResult.SUCCESS || placed.isEmpty()) return result;
        int newSize = count, newMeta = damage;
        NBTTagCompound after = tag;
        count = size; damage = meta; tag = before;
        net.minecraftforge.event.world.BlockEvent.PlaceEvent event = placed.size() > 1
                ? net.minecraftforge.event.ForgeEventFactory.onPlayerMultiBlockPlace(player, placed, side, hand)
                : net.minecraftforge.event.ForgeEventFactory.onPlayerBlockPlace(player, placed.get(0), side, hand);
        if (event.isCanceled()) {
            world.restoringBlockSnapshots = true;
            for (int i = placed.size() - 1; i >= 0; i--) placed.get(i).restore(true, false);
            world.restoringBlockSnapshots = false;
            return net.minecraft.util.EnumActionResult.FAIL;
        }
        // When the event passes, Forge also runs onBlockAdded and markAndNotifyBlock for each
        // placed block and adds the item's use stat; neither happens here.
        count = newSize; damage = newMeta; tag = after;
        return result;
    }
    public net.minecraft.util.ActionResult<ItemStack> func_77957_a(net.minecraft.world.World world, net.minecraft.entity.player.EntityPlayer player, net.minecraft.util.EnumHand hand) {
        return func_77973_b().func_77659_a(world, player, hand);
    }

    public static boolean func_77989_b(ItemStack a, ItemStack b) {
        if (a.func_190926_b() && b.func_190926_b()) return true;
        if (a.func_190926_b() || b.func_190926_b()) return false;
        return a.count == b.count && func_179545_c(a, b) && func_77970_a(a, b);
    }
    public static boolean func_179545_c(ItemStack a, ItemStack b) {
        if (a == b) return true;
        // Two distinct empty stacks count as equal here; vanilla returns false unless they are the
        // same object.
        if (a.func_190926_b() || b.func_190926_b()) return a.func_190926_b() && b.func_190926_b();
        return a.item == b.item && a.damage == b.damage;
    }
    public static boolean func_77970_a(ItemStack a, ItemStack b) {
        if (a.func_190926_b() && b.func_190926_b()) return true;
        if (a.func_190926_b() || b.func_190926_b()) return false;
        return a.tag == null ? b.tag == null : a.tag.equals(b.tag);
    }
    @Override public String toString() { return count + "x" + (item == null ? "air" : item.func_77658_a()) + "@" + damage; }
}
