// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.ai.attributes.IAttribute;
import net.minecraft.entity.ai.attributes.RangedAttribute;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public abstract class EntityPlayer extends EntityLivingBase {
    public static final IAttribute REACH_DISTANCE = new RangedAttribute(null, "generic.reachDistance", 5.0D, 0.0D, 1024.0D);
    public InventoryPlayer field_71071_by = new InventoryPlayer(this);
    public Container field_71069_bz;
    public Container field_71070_bA;
    public PlayerCapabilities field_71075_bZ = new PlayerCapabilities();
    public float field_71109_bG, field_71107_bF;
    private final GameProfile gameProfile;

    public EntityPlayer(World world, GameProfile profile) {
        super(world);
        this.gameProfile = profile;
        this.field_96093_i = func_146094_a(profile);
        this.field_71069_bz = new ContainerPlayer(field_71071_by, world == null || world.field_72995_K, this);
        this.field_71070_bA = field_71069_bz;
        func_70105_a(0.6F, 1.8F);
    }
    @Override protected void func_110140_aT() { super.func_110140_aT(); func_110148_a(REACH_DISTANCE); }
    public static UUID func_146094_a(GameProfile profile) {
        UUID id = profile.getId();
        return id != null ? id : UUID.nameUUIDFromBytes(("OfflinePlayer:" + profile.getName()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
    public GameProfile func_146103_bH() { return gameProfile; }
    @Override public String func_70005_c_() { return gameProfile.getName(); }
    /**
     * Minecraft also gives 0.2 while sleeping and 0.4 while elytra flying, which this stub does
     * not.
     */
    @Override public float func_70047_e() { return func_70093_af() ? 1.62F - 0.08F : 1.62F; }
    @Override public double func_70033_W() { return -0.35D; }
    /**
     * Always false here, while in Minecraft this method is abstract and each player subclass
     * reports its game type.
     */
    public boolean func_175149_v() { return false; }
    public boolean func_184812_l_() { return field_71075_bZ.field_75098_d; }

    @Override public ItemStack func_184582_a(EntityEquipmentSlot slot) {
        if (slot == EntityEquipmentSlot.MAINHAND) return field_71071_by.func_70448_g();
        if (slot == EntityEquipmentSlot.OFFHAND) return field_71071_by.field_184439_c.get(0);
        return field_71071_by.field_70460_b.get(slot.func_188454_b());
    }
    @Override public void func_184201_a(EntityEquipmentSlot slot, ItemStack stack) {
        if (slot == EntityEquipmentSlot.MAINHAND) field_71071_by.field_70462_a.set(field_71071_by.field_70461_c, stack);
        else if (slot == EntityEquipmentSlot.OFFHAND) field_71071_by.field_184439_c.set(0, stack);
        else field_71071_by.field_70460_b.set(slot.func_188454_b(), stack);
    }
    @Override public Iterable<ItemStack> func_184193_aE() { return field_71071_by.field_70460_b; }
    public Iterable<ItemStack> func_184209_aF() { return Arrays.asList(func_184614_ca(), func_184592_cb()); }

    /**
     * Only allowEdit counts here, while Minecraft, without it, still allows a stack that can be
     * placed on the facing block or that can edit blocks.
     */
    public boolean func_175151_a(BlockPos pos, EnumFacing facing, ItemStack stack) {
        return field_71075_bZ.field_75099_e;
    }
    public boolean func_175142_cm() { return field_71075_bZ.field_75099_e; }
    public EntityItem func_71019_a(ItemStack stack, boolean traceItem) { return func_146097_a(stack, false, traceItem); }
    public EntityItem func_146097_a(ItemStack stack, boolean dropAround, boolean traceItem) {
        if (stack.func_190926_b() || field_70170_p == null) return null;
        EntityItem item = new EntityItem(field_70170_p, field_70165_t, field_70163_u + func_70047_e() - 0.3, field_70161_v, stack);
        item.func_174867_a(40);
        if (traceItem) item.func_145799_b(func_70005_c_());
        if (!dropAround) {
            // Throws along the look vector at 0.3 with no random spread, while Minecraft adds a
            // small one.
            net.minecraft.util.math.Vec3d look = func_70040_Z();
            item.field_70159_w = look.field_72450_a * 0.3; item.field_70181_x = look.field_72448_b * 0.3 + 0.1; item.field_70179_y = look.field_72449_c * 0.3;
        }
        if (!field_70170_p.field_72995_K) field_70170_p.func_72838_d(item);
        return item;
    }
    public EntityItem func_71040_bB(boolean dropAll) {
        ItemStack held = field_71071_by.func_70448_g();
        if (held.func_190926_b()) return null;
        // Forge's ItemTossEvent, which can cancel the drop, is not posted here.
        return func_146097_a(field_71071_by.func_70298_a(field_71071_by.field_70461_c, dropAll ? held.func_190916_E() : 1), false, true);
    }
    public net.minecraft.util.EnumActionResult func_190775_a(net.minecraft.entity.Entity target, net.minecraft.util.EnumHand hand) {
        if (func_175149_v()) return net.minecraft.util.EnumActionResult.PASS;
        net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract event = new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, target);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        ItemStack held = func_184586_b(hand), before = held.func_190926_b() ? ItemStack.field_190927_a : held.func_77946_l();
        if (target.func_184230_a(this, hand)) {
            if (field_71075_bZ.field_75098_d && held == func_184586_b(hand) && held.func_190916_E() < before.func_190916_E()) held.func_190920_e(before.func_190916_E());
            return net.minecraft.util.EnumActionResult.SUCCESS;
        }
        // Minecraft first lets the held stack act on a living target before passing, while this
        // stub passes at once.
        return net.minecraft.util.EnumActionResult.PASS;
    }
    // attackTargetEntityWithCurrentItem: Forge's AttackEntityEvent, then the target takes the player's blow.
    public void func_71059_n(net.minecraft.entity.Entity target) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.AttackEntityEvent(this, target))) return;
        // Always deals 1.0 here, while Minecraft derives damage from the attack-damage attribute,
        // cooldown, enchantments and critical hits.
        target.func_70097_a(new net.minecraft.util.DamageSource("player"), 1.0F);
    }
    // updateRidden: a sneaking rider gets off (the server decides).
    @Override public void func_70098_U() {
        if (field_70170_p != null && !field_70170_p.field_72995_K && func_70093_af() && func_184218_aH()) {
            func_184210_p();
            func_70095_a(false);
            return;
        }
        super.func_70098_U();
    }
    public boolean func_175146_a(net.minecraft.world.LockCode code) {
        if (code.func_180160_a()) return true;
        ItemStack held = func_184614_ca();
        return !held.func_190926_b() && held.func_82837_s() && held.func_82833_r().equals(code.func_180159_b());
    }
    /**
     * Does nothing here, while Minecraft adds the exhaustion to the food stats.
     */
    public void func_71020_j(float exhaustion) { }
    public void func_71029_a(net.minecraft.stats.StatBase stat) { }
    public void func_71064_a(net.minecraft.stats.StatBase stat, int amount) { }
    public void func_71053_j() { field_71070_bA = field_71069_bz; }
    public void func_71007_a(IInventory inventory) { }
    public void func_184822_a(ItemStack stack) { }
    public void func_146105_b(net.minecraft.util.text.ITextComponent text, boolean actionBar) { }
    public boolean func_175144_cb() { return field_70170_p != null && !field_70170_p.field_72995_K; }
    public boolean func_71039_bw() { return func_184587_cr(); }
    public float func_184818_cX() { return 1.0F; }

    public void openGui(Object mod, int id, World world, int x, int y, int z) {
        net.minecraftforge.fml.common.network.IGuiHandler handler = net.minecraftforge.fml.common.network.NetworkRegistry.getGuiHandler(mod);
        if (handler == null) return;
        if (this instanceof EntityPlayerMP) { ((EntityPlayerMP) this).openServerGui(handler, id, world, x, y, z); return; }
        if (world != null && world.field_72995_K) {
            Object gui = handler.getClientGuiElement(id, this, world, x, y, z);
            if (gui instanceof net.minecraft.client.gui.GuiScreen) net.minecraft.client.Minecraft.func_71410_x().func_147108_a((net.minecraft.client.gui.GuiScreen) gui);
        }
    }

    @Override protected void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag);
        // Saves only the inventory, selected slot and abilities here, while Minecraft also stores
        // experience, food, score and the ender chest.
        tag.func_74782_a("Inventory", field_71071_by.func_70442_a(new net.minecraft.nbt.NBTTagList()));
        tag.func_74768_a("SelectedItemSlot", field_71071_by.field_70461_c);
        field_71075_bZ.func_75091_a(tag);
    }
    @Override protected void func_70037_a(NBTTagCompound tag) {
        super.func_70037_a(tag);
        field_71071_by.func_70443_b(tag.func_150295_c("Inventory", 10));
        field_71071_by.field_70461_c = tag.func_74762_e("SelectedItemSlot");
        field_71075_bZ.func_75095_b(tag);
    }
    // onUpdate: Forge's player tick (START, END) around it, on each side.
    @Override public void func_70071_h_() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.fml.common.gameevent.TickEvent.PlayerTickEvent(net.minecraftforge.fml.common.gameevent.TickEvent.Phase.START, this));
        super.func_70071_h_();
        if (field_70170_p != null && !field_70170_p.field_72995_K && field_71070_bA != null && !field_71070_bA.func_75145_c(this)) {
            func_71053_j();
            field_71070_bA = field_71069_bz;
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.fml.common.gameevent.TickEvent.PlayerTickEvent(net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END, this));
    }
}
