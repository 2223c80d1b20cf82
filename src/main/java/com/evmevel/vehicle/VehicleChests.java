/*
 * Exposes chests built into a ground vehicle through an ILockableContainer that forwards slot
 * calls to the chest block's own container, so players edit the live tile entities in the
 * vehicle's view. open builds an Inventory through inventory, which accepts one chest plus
 * matching neighbours up to two tiles in all, runs any pending loot fill on a detached copy, and
 * persists the vehicle. ChestContainer routes each click and shift-click through edit. edit
 * snapshots the chest NBT, the player's inventory and the cursor stack, measures the result
 * against the 4,194,304 limit, and rolls all three back on refusal. Inventory.current ties
 * validity to the craft's live state, so a dead, blocked, transferring or re-viewed craft fails
 * the use check and the next click closes the menu.
 */
package com.evmevel.vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.BlockChest;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.ClickType;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.ILockableContainer;
import net.minecraft.world.LockCode;

/**
 * Opens chests mounted on a vehicle through a real vanilla chest inventory.
 * Only chests that are part of the vehicle's structure are exposed.  Every
 * slot change is revalidated against the vehicle's saved-data limit and rolled
 * back if it is rejected.  Double chests share one inventory edit.
 */
public final class VehicleChests {
  private VehicleChests() {}

  /**
   * Only a non-null cell whose state's block is a BlockChest qualifies; no other container block
   * is handled here.
   */
  public static boolean supports(VehicleStructure.Cell cell) {
    return cell != null && cell.state.func_177230_c() instanceof BlockChest;
  }

  /**
   * Returns true on every path, even when no inventory could be built or the use check fails, so
   * the caller treats the interaction as handled either way.
   */
  public static boolean open(EntityPlayerMP player, EntityGroundVehicle craft, BlockPos pos) {
    Inventory inventory = inventory(player, craft, pos);
    if (inventory == null) return true;
    if (inventory.func_70300_a(player)) player.func_71007_a(inventory);
    return true;
  }

  /**
   * Returns null when the position is not a structure chest, has no container or chest tile, joins
   * more than two chest tiles, fails the use check, or has its loot fill refused.
   */
  static Inventory inventory(EntityPlayer player, EntityGroundVehicle craft, BlockPos pos) {
    if (craft == null || craft.view == null || !supports(craft.structure.at(pos))) return null;
    BlockChest block = (BlockChest) craft.view.func_180495_p(pos).func_177230_c();
    // delegate is the block's container for this position; Inventory forwards slot calls to it,
    // while tiles is kept separately for snapshots and checks.
    ILockableContainer delegate = block.func_180676_d(craft.view, pos);
    if (delegate == null) return null;
    List<TileEntityChest> tiles = new ArrayList<TileEntityChest>();
    TileEntity raw = craft.view.func_175625_s(pos);
    if (!(raw instanceof TileEntityChest)) return null;
    tiles.add((TileEntityChest) raw);
    // Each facing in field_176754_o is probed, and a neighbour with the same block and a chest
    // tile is added, so a chest flanked by two matching chests ends up with three tiles.
    for (EnumFacing side : EnumFacing.field_176754_o) {
      BlockPos at = pos.func_177972_a(side);
      if (craft.view.func_180495_p(at).func_177230_c() == block) {
        TileEntity next = craft.view.func_175625_s(at);
        if (next instanceof TileEntityChest) tiles.add((TileEntityChest) next);
      }
    }
    // Three or more tiles is refused outright rather than picking one partner.
    if (tiles.size() > 2) return null;
    Inventory inventory = new Inventory(craft, delegate, tiles);
    if (!inventory.func_70300_a(player)) return null;
    // When the delegate reports a lock and the player fails the check against its code, the
    // inventory is returned as it is, without the loot step below.
    if (delegate.func_174893_q_() && !player.func_175146_a(delegate.func_174891_i())) return inventory;
    // Fill pending loot tables before the player sees the contents. Both halves are measured
    // together, and a refused fill puts every half back as it was.
    Map<BlockPos, NBTTagCompound> before = inventory.saved();
    // proposed gains one entry per filled tile and is never cleared, so the check for a second
    // half also includes the first half's new data.
    Map<BlockPos, NBTTagCompound> proposed = new HashMap<BlockPos, NBTTagCompound>();
    for (TileEntityChest chest : tiles) {
      if (chest.func_184276_b() != null) {
        // The shadow starts from a full NBT copy of the chest and is placed at the cell centre
        // mapped through craft.toWorld, so the fill runs at the chest's world position.
        TileEntityChest shadow = new TileEntityChest();
        shadow.func_145839_a(chest.func_189515_b(new NBTTagCompound()));
        shadow.func_145834_a(craft.field_70170_p);
        shadow.func_174878_a(new BlockPos(craft.toWorld(new Vec3d(chest.func_174877_v())
            .func_72441_c(0.5, 0.5, 0.5))));
        // Loot-table fill mutates the shadow, not this live tile, so the
        // result is only written back once it fits the saved-data limit.
        shadow.func_184281_d(player);
        // The position goes back to the vehicle-local one before writing, so the proposed NBT
        // carries the live tile's coordinates.
        shadow.func_174878_a(chest.func_174877_v());
        NBTTagCompound next = shadow.func_189515_b(new NBTTagCompound());
        proposed.put(chest.func_174877_v(), next);
        // A refusal leaves every half as it was, skips persisting, tells the player in the action
        // bar and opens nothing.
        if (!fits(craft, proposed)) {
          inventory.restore(before);
          player.func_146105_b(new TextComponentString("Chest contents exceed the vehicle's saved-data limit"), true);
          return null;
        }
        // The live tile is reloaded only after the check passes; a half applied here is still
        // undone by restore(before) if a later half fails.
        chest.func_145839_a(next);
        chest.func_70296_d();
      }
    }
    // Save the updated chest data with the vehicle.
    craft.signals.persist();
    return inventory;
  }

  /** Closes any open chest menus that belong to this vehicle. */
  public static void close(EntityGroundVehicle craft) {
    for (EntityPlayer player : craft.field_70170_p.field_73010_i)
      if (player.field_71070_bA instanceof ChestContainer
          && ((ChestContainer) player.field_71070_bA).inventory.craft == craft)
        player.func_71053_j();
  }

  /**
   * Any exception from the measurement counts as not fitting, so the caller sees false instead of
   * a throw; a length exactly equal to 4,194,304 still fits.
   */
  private static boolean fits(EntityGroundVehicle craft,
      Map<BlockPos, NBTTagCompound> data) {
    try {
      return craft.structure.lengthWithTiles(data) <= 4_194_304;
    } catch (Exception rejected) {
      return false;
    }
  }

  /**
   * Forwards each slot call to delegate while keeping the chest tiles it was built from for
   * validity checks, NBT snapshots and change signals.
   */
  static final class Inventory implements ILockableContainer {
    final EntityGroundVehicle craft;
    final VehicleWorld view;
    final ILockableContainer delegate;
    final List<TileEntityChest> tiles;

    Inventory(EntityGroundVehicle craft, ILockableContainer delegate, List<TileEntityChest> tiles) {
      this.craft = craft; this.view = craft.view; this.delegate = delegate;
      // The copy fixes the tile set at build time; a neighbour placed later is not added to this
      // inventory.
      this.tiles = Collections.unmodifiableList(new ArrayList<TileEntityChest>(tiles));
    }

    /**
     * False once the craft is dead, ownership-blocked, transferring or has swapped its view, or
     * once any tile is no longer the live tile at its position or its cell stops being a chest;
     * the use check and the persist on close both depend on it.
     */
    boolean current() {
      if (craft.field_70128_L || craft.ownershipBlocked || craft.transferInProgress || craft.view != view)
        return false;
      for (TileEntityChest tile : tiles) {
        if (view.func_175625_s(tile.func_174877_v()) != tile
            || !supports(craft.structure.at(tile.func_174877_v()))) return false;
      }
      return true;
    }

    @Override
    public boolean func_70300_a(EntityPlayer player) {
      // Also refuses a null or dead player, one for whom func_175149_v is true, and one in a
      // different world from the craft.
      if (player == null || player.field_70128_L || player.func_175149_v()
          || player.field_70170_p != craft.field_70170_p || !current()) return false;
      for (TileEntityChest tile : tiles) {
        Vec3d at = craft.toWorld(new Vec3d(tile.func_174877_v()).func_72441_c(0.5, 0.5, 0.5));
        // Each half is tested at its world-space centre, which must pass the world's func_175668_a
        // check and lie within squared distance 64, i.e. 8 blocks; a player 9 blocks from one half
        // is refused even when the other half is close.
        if (!craft.field_70170_p.func_175668_a(new BlockPos(at), false)
            || player.func_70092_e(at.field_72450_a, at.field_72448_b, at.field_72449_c) > 64.0)
          return false;
      }
      return true;
    }

    /**
     * LinkedHashMap keeps tile order, and each value is written into a new compound, so later tile
     * edits do not alter the snapshot.
     */
    Map<BlockPos, NBTTagCompound> saved() {
      Map<BlockPos, NBTTagCompound> result = new LinkedHashMap<BlockPos, NBTTagCompound>();
      for (TileEntityChest tile : tiles) result.put(tile.func_174877_v(),
          tile.func_189515_b(new NBTTagCompound()));
      return result;
    }

    /**
     * Expects an entry for every tile, as produced by saved() on this same inventory.
     */
    void restore(Map<BlockPos, NBTTagCompound> saved) {
      for (TileEntityChest tile : tiles) {
        tile.func_145839_a(saved.get(tile.func_174877_v()));
        tile.func_70296_d();
      }
    }

    @Override public int func_70302_i_() { return delegate.func_70302_i_(); }
    @Override public boolean func_191420_l() { return delegate.func_191420_l(); }
    @Override public ItemStack func_70301_a(int slot) { return delegate.func_70301_a(slot); }
    @Override public ItemStack func_70298_a(int slot, int count) { return delegate.func_70298_a(slot, count); }
    @Override public ItemStack func_70304_b(int slot) { return delegate.func_70304_b(slot); }
    @Override public void func_70299_a(int slot, ItemStack stack) { delegate.func_70299_a(slot, stack); }
    @Override public int func_70297_j_() { return delegate.func_70297_j_(); }
    /**
     * Signals a change for every tile position, not only the half whose slot changed.
     */
    @Override public void func_70296_d() {
      delegate.func_70296_d();
      for (TileEntityChest tile : tiles) craft.signals.changed(tile.func_174877_v());
    }
    @Override public void func_174889_b(EntityPlayer player) { delegate.func_174889_b(player); }
    /**
     * Persists on close only while the inventory is still current, so a craft that died or began a
     * transfer mid-session is not saved from here.
     */
    @Override public void func_174886_c(EntityPlayer player) {
      delegate.func_174886_c(player);
      if (current()) craft.signals.persist();
    }
    @Override public boolean func_94041_b(int slot, ItemStack stack) { return delegate.func_94041_b(slot, stack); }
    @Override public int func_174887_a_(int id) { return delegate.func_174887_a_(id); }
    @Override public void func_174885_b(int id, int value) { delegate.func_174885_b(id, value); }
    @Override public int func_174890_g() { return delegate.func_174890_g(); }
    /**
     * Calling func_70296_d after the delegate clears makes the per-tile change signals fire.
     */
    @Override public void func_174888_l() { delegate.func_174888_l(); func_70296_d(); }
    @Override public String func_70005_c_() { return delegate.func_70005_c_(); }
    @Override public boolean func_145818_k_() { return delegate.func_145818_k_(); }
    @Override public ITextComponent func_145748_c_() { return delegate.func_145748_c_(); }
    @Override public void func_174892_a(LockCode code) { delegate.func_174892_a(code); }
    @Override public LockCode func_174891_i() { return delegate.func_174891_i(); }
    @Override public boolean func_174893_q_() { return delegate.func_174893_q_(); }
    public String func_174875_k() { return "minecraft:chest"; }
    /**
     * Menus built for this inventory are ChestContainers, so their clicks pass through edit.
     */
    public Container func_174876_a(InventoryPlayer player, EntityPlayer actor) {
      return new ChestContainer(player, this, actor);
    }
  }

  /**
   * Treats each click on the menu as a transaction that commits only when the vehicle's data still
   * fits.
   */
  static final class ChestContainer extends ContainerChest {
    final Inventory inventory;
    /**
     * Set while an edit runs; a nested call runs its action directly inside the outer transaction
     * instead of taking a second snapshot.
     */
    private boolean editing;

    ChestContainer(InventoryPlayer player, Inventory inventory, EntityPlayer actor) {
      super(player, inventory, actor); this.inventory = inventory;
    }

    @Override public boolean func_75145_c(EntityPlayer player) { return inventory.func_70300_a(player); }

    private ItemStack edit(EntityPlayer player, Action action) {
      // A failed use check closes the menu and returns the empty stack without running the action.
      if (!func_75145_c(player)) { player.func_71053_j(); return ItemStack.field_190927_a; }
      if (editing) return action.run();
      editing = true;
      Map<BlockPos, NBTTagCompound> before = inventory.saved();
      // The player's inventory and a copy of the cursor stack are captured too, because a refused
      // click must give back the items being moved.
      NBTTagList playerBefore = player.field_71071_by.func_70442_a(new NBTTagList());
      ItemStack cursor = player.field_71071_by.func_70445_o().func_77946_l();
      try {
        ItemStack result = action.run();
        // Measuring every tile after the action judges a move within a double chest on both halves
        // together.
        if (!fits(inventory.craft, inventory.saved()))
          throw new IllegalArgumentException("Chest contents exceed the vehicle's saved-data limit");
        inventory.func_70296_d();
        inventory.craft.signals.persist();
        return result;
      } catch (RuntimeException rejected) {
        inventory.restore(before);
        player.field_71071_by.func_70443_b(playerBefore);
        player.field_71071_by.func_70437_b(cursor);
        inventory.craft.signals.persist();
        if (player instanceof EntityPlayerMP) ((EntityPlayerMP) player).func_71120_a(this);
        player.func_146105_b(new TextComponentString(
            rejected.getMessage() == null ? "Chest change refused" : rejected.getMessage()), true);
        return ItemStack.field_190927_a;
      } finally { editing = false; }
    }

    @Override
    public ItemStack func_184996_a(int slot, int drag, ClickType type, EntityPlayer player) {
      return edit(player, () -> super.func_184996_a(slot, drag, type, player));
    }

    @Override public ItemStack func_82846_b(EntityPlayer player, int slot) {
      return edit(player, () -> super.func_82846_b(player, slot));
    }

    private interface Action { ItemStack run(); }
  }
}
