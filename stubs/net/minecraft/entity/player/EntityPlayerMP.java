// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.IContainerListener;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.server.SPacketSetSlot;
import net.minecraft.network.play.server.SPacketWindowItems;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerInteractionManager;
import net.minecraft.util.NonNullList;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

public class EntityPlayerMP extends EntityPlayer implements IContainerListener {
    public NetHandlerPlayServer field_71135_a;
    public final MinecraftServer field_71133_b;
    public final PlayerInteractionManager field_71134_c;
    public double field_71131_d, field_71132_e;
    private int currentWindowId;
    private GameType gameType = GameType.SURVIVAL;

    public EntityPlayerMP(MinecraftServer server, WorldServer world, GameProfile profile, PlayerInteractionManager interactionManager) {
        super(world, profile);
        this.field_71133_b = server;
        this.field_71134_c = interactionManager;
        field_71069_bz.func_75132_a(this);
    }
    public WorldServer func_71121_q() { return (WorldServer) field_70170_p; }
    @Override public MinecraftServer func_184102_h() { return field_71133_b; }
    private GameType gameType() { return field_71134_c == null ? gameType : field_71134_c.func_73081_b(); }
    @Override public boolean func_175149_v() { return gameType() == GameType.SPECTATOR; }
    @Override public boolean func_184812_l_() { return gameType() == GameType.CREATIVE; }
    public void func_71033_a(GameType type) {
        gameType = type;
        if (field_71134_c != null) field_71134_c.func_73076_a(type);
        boolean creative = type == GameType.CREATIVE, spectator = type == GameType.SPECTATOR;
        field_71075_bZ.field_75101_c = creative || spectator;
        field_71075_bZ.field_75098_d = creative;
        field_71075_bZ.field_75102_a = creative || spectator;
        field_71075_bZ.field_75099_e = type != GameType.ADVENTURE && !spectator;
        if (!field_71075_bZ.field_75101_c) field_71075_bZ.field_75100_b = false;
        else if (spectator) field_71075_bZ.field_75100_b = true;
        // No game-state packet reaches the client here and a spectator is not dismounted, unlike
        // Minecraft.
        func_71016_p();
    }
    /**
     * Sends nothing here, while Minecraft sends the abilities packet to the client.
     */
    public void func_71016_p() { }
    private void func_71117_bO() { currentWindowId = currentWindowId % 100 + 1; }

    void openServerGui(net.minecraftforge.fml.common.network.IGuiHandler handler, int id, World world, int x, int y, int z) {
        Object server = handler.getServerGuiElement(id, this, world, x, y, z);
        if (!(server instanceof Container)) return;
        func_71053_j();
        func_71117_bO();
        field_71070_bA = (Container) server;
        field_71070_bA.field_75152_c = currentWindowId;
        // The client opens its screen first, then the container's contents reach it.
        EntityPlayer client = net.minecraftforge.fml.common.network.NetworkRegistry.clientPlayer == this ? clientPlayer() : null;
        if (client != null) {
            Object gui = handler.getClientGuiElement(id, client, client.field_70170_p, x, y, z);
            if (gui instanceof net.minecraft.client.gui.inventory.GuiContainer) {
                ((net.minecraft.client.gui.inventory.GuiContainer) gui).field_147002_h.field_75152_c = currentWindowId;
                client.field_71070_bA = ((net.minecraft.client.gui.inventory.GuiContainer) gui).field_147002_h;
            }
            if (gui instanceof net.minecraft.client.gui.GuiScreen) net.minecraft.client.Minecraft.func_71410_x().func_147108_a((net.minecraft.client.gui.GuiScreen) gui);
        }
        field_71070_bA.func_75132_a(this);
    }
    private static EntityPlayer clientPlayer() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        return mc == null ? null : mc.field_71439_g;
    }
    /**
     * Skips Minecraft's lock check, which refuses a locked container to a player without the
     * matching key.
     */
    @Override public void func_71007_a(IInventory inventory) {
        func_71053_j();
        func_71117_bO();
        field_71070_bA = inventory instanceof net.minecraft.world.IInteractionObject
                ? ((net.minecraft.world.IInteractionObject) inventory).func_174876_a(field_71071_by, this)
                : new ContainerChest(field_71071_by, inventory, this);
        field_71070_bA.field_75152_c = currentWindowId;
        // A chest window opens the client's chest screen over an inventory of the same size, then the contents reach it.
        EntityPlayer client = net.minecraftforge.fml.common.network.NetworkRegistry.clientPlayer == this ? clientPlayer() : null;
        String kind = inventory instanceof net.minecraft.world.IInteractionObject ? ((net.minecraft.world.IInteractionObject) inventory).func_174875_k() : "minecraft:container";
        if (client != null && (kind.equals("minecraft:chest") || kind.equals("minecraft:container"))) {
            net.minecraft.client.gui.inventory.GuiChest gui = new net.minecraft.client.gui.inventory.GuiChest(client.field_71071_by,
                    new net.minecraft.inventory.InventoryBasic(inventory.func_70005_c_(), inventory.func_145818_k_(), inventory.func_70302_i_()));
            gui.field_147002_h.field_75152_c = currentWindowId;
            client.field_71070_bA = gui.field_147002_h;
            net.minecraft.client.Minecraft.func_71410_x().func_147108_a(gui);
        }
        field_71070_bA.func_75132_a(this);
    }
    /**
     * Sends no close-window packet, unlike Minecraft, and never calls onContainerClosed on the
     * player's own inventory container, which Minecraft does.
     */
    @Override public void func_71053_j() {
        if (field_71070_bA != null && field_71070_bA != field_71069_bz) field_71070_bA.func_75134_a(this);
        field_71070_bA = field_71069_bz;
    }
    public void func_71128_l() { if (field_71070_bA != null) field_71070_bA.func_75134_a(this); field_71070_bA = field_71069_bz; }
    public void func_71120_a(Container container) { func_71110_a(container, container.func_75138_a()); }
    public void func_71113_k() { if (field_71135_a != null) field_71135_a.func_147359_a(new SPacketSetSlot(-1, -1, field_71071_by.func_70445_o())); }

    @Override public void func_71110_a(Container container, NonNullList<ItemStack> stacks) {
        if (field_71135_a != null) {
            field_71135_a.func_147359_a(new SPacketWindowItems(container.field_75152_c, stacks));
            field_71135_a.func_147359_a(new SPacketSetSlot(-1, -1, field_71071_by.func_70445_o()));
        }
    }
    @Override public void func_71111_a(Container container, int slot, ItemStack stack) {
        // Every slot is sent here, while Minecraft skips crafting-result slots and quantity-only
        // changes.
        if (field_71135_a != null) field_71135_a.func_147359_a(new SPacketSetSlot(container.field_75152_c, slot, stack));
    }
    @Override public void func_71112_a(Container container, int id, int value) {
        // Minecraft sends a window-property packet, while here the value goes straight into the
        // client player's open container, only when that client player is the local one and the
        // window ids match.
        EntityPlayer client = net.minecraftforge.fml.common.network.NetworkRegistry.clientPlayer == this ? clientPlayer() : null;
        if (client != null && client.field_71070_bA != null && client.field_71070_bA.field_75152_c == container.field_75152_c) client.field_71070_bA.func_75137_b(id, value);
    }
    @Override public void func_175173_a(Container container, IInventory inventory) {
        for (int i = 0; i < inventory.func_174890_g(); i++) func_71112_a(container, i, inventory.func_174887_a_(i));
    }
    @Override public void func_145747_a(ITextComponent message) {
        if (field_71135_a != null) field_71135_a.func_147359_a(new net.minecraft.network.play.server.SPacketChat(message));
    }
    @Override public void func_146105_b(ITextComponent text, boolean actionBar) {
        if (field_71135_a != null) field_71135_a.func_147359_a(new net.minecraft.network.play.server.SPacketChat(text, actionBar ? 2 : 0));
    }
    @Override public void func_70634_a(double x, double y, double z) {
        if (field_71135_a != null) field_71135_a.func_147364_a(x, y, z, field_70177_z, field_70125_A);
        else super.func_70634_a(x, y, z);
    }
    @Override public void func_70071_h_() {
        // Only syncs the open container here, while Minecraft also counts down hurt and respawn
        // invulnerability.
        field_71070_bA.func_75142_b();
    }
    /** The player's own update, run by its connection's tick. */
    public void func_71127_g() { super.func_70071_h_(); }
    @Override public void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag);
        tag.func_74768_a("playerGameType", gameType().func_77148_a());
    }
    @Override public void func_70037_a(NBTTagCompound tag) {
        super.func_70037_a(tag);
        // Ignores the server's forced game mode, which Minecraft applies in place of the saved
        // one.
        if (tag.func_150297_b("playerGameType", 99)) func_71033_a(GameType.func_77146_a(tag.func_74762_e("playerGameType")));
    }
}
