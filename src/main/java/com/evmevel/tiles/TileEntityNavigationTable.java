/*
 * Backs one block of a navigation table, which may stand alone or belong to a multiblock assembly.
 * Layout data is kept as an immutable LayoutState snapshot whose positions are offsets from this
 * block, and it is swapped whole by layout(). The member at offset zero owns the reader, and
 * members() rebuilds the group by walking the width by depth grid from the origin. Separately, one
 * table can store a navigation module item that others reach through moduleStorageOffset; each
 * install or removal bumps moduleSequence and notifies NavigationService. Every 20 ticks the
 * server asks NavigationService to record sources through the reader, and NBT saves both the
 * module state and the layout.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockNavigationTable;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.gear.ArmTransactions;
import com.evmevel.navigation.NavigationAssemblies;
import com.evmevel.navigation.NavigationLayout;
import com.evmevel.navigation.NavigationModuleData;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.navigation.NavigationService;
import com.evmevel.vehicle.VehicleTransfer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.InventoryHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

public final class TileEntityNavigationTable extends TileEntitySecuredDisplay implements ITickable {
    private ItemStack navigationModule = ItemStack.field_190927_a;
    private BlockPos moduleStorageOffset = BlockPos.field_177992_a;
    /**
     * Only the last declarator has an initializer, so moduleBay and navigationExplicit start false
     * while navigationExplicitPresent starts true.
     */
    private boolean moduleBay, navigationExplicit, navigationExplicitPresent = true;
    private EnumFacing moduleFacing = EnumFacing.NORTH;
    private long moduleSequence;
    @Override public void func_73660_a() {
        // Runs on the server only, for a loaded, formed table that holds a module, once every 20
        // ticks. The phase comes from this position so tables fire on different ticks, and it
        // skips while VehicleTransfer is mutating or ArmTransactions holds a lock here.
        if (field_145850_b == null || field_145850_b.field_72995_K || navigationModule.func_190926_b() || !formed() || (field_145850_b.func_82737_E() + field_174879_c.func_177986_g()) % 20L != 0L || !authoritative() || VehicleTransfer.isMutating(field_145850_b) || ArmTransactions.locked(field_145850_b, field_174879_c)) return;
        TileEntityNavigationTable reader = reader();
        if (reader != null && reader.screenSettings().texture == -5) NavigationService.recordSources(reader);
    }
    public ItemStack storedModule() { return navigationModule; }
    /**
     * Reads the counter from the storing table, not this one; it is 0 when that table is not
     * loaded.
     */
    public long moduleSequence() { TileEntityNavigationTable owner = moduleStorage(); return owner == null ? 0L : owner.moduleSequence; }
    public boolean hasModuleBay() { return formed() && moduleBay; }
    public EnumFacing moduleFacing() { return moduleFacing; }
    /**
     * A zero offset points back at this table; a position failing func_175668_a(storage, false),
     * or holding another tile, gives null.
     */
    public TileEntityNavigationTable moduleStorage() { BlockPos storage = field_174879_c.func_177971_a(moduleStorageOffset); TileEntity tile = field_145850_b != null && field_145850_b.func_175668_a(storage, false) ? field_145850_b.func_175625_s(storage) : null; return tile instanceof TileEntityNavigationTable ? (TileEntityNavigationTable) tile : null; }
    public ItemStack moduleStack() { TileEntityNavigationTable storage = moduleStorage(); return storage == null ? ItemStack.field_190927_a : storage.navigationModule; }
    /**
     * Stores the storage position as an offset from this block and calls publish only when one of
     * the three values really changes.
     */
    public void moduleRole(BlockPos storage, boolean bay, EnumFacing facing) { BlockPos offset = storage.func_177973_b(field_174879_c); if (this.moduleStorageOffset.equals(offset) && this.moduleBay == bay && this.moduleFacing == facing) return; this.moduleStorageOffset = offset; this.moduleBay = bay; this.moduleFacing = facing; publish(); }
    /**
     * Refused unless authoritative, the slot is empty and NavigationModuleData accepts the item; a
     * copy trimmed to count 1 is kept, so the caller's stack is not the stored one.
     */
    public void installModule(ItemStack stack) { if (!authoritative() || !navigationModule.func_190926_b() || !NavigationModuleData.item(stack)) return; navigationModule = stack.func_77946_l(); navigationModule.func_190920_e(1); moduleSequence++; publish(); NavigationService.moduleChanged(reader()); }
    /**
     * Returns the stored stack itself and empties the slot, or an empty stack when not
     * authoritative; the sequence only moves when something was actually removed.
     */
    public ItemStack takeModule() { if (!authoritative()) return ItemStack.field_190927_a; ItemStack result = navigationModule; if (!result.func_190926_b()) { navigationModule = ItemStack.field_190927_a; moduleSequence++; publish(); NavigationService.moduleChanged(reader()); } return result; }
    public void ejectModule() { if (field_145850_b == null || field_145850_b.field_72995_K || VehicleTransfer.isMutating(field_145850_b)) return; ItemStack stack = takeModule(); if (!stack.func_190926_b()) InventoryHelper.func_180173_a(field_145850_b, field_174879_c.func_177958_n() + .5, field_174879_c.func_177956_o() + .25, field_174879_c.func_177952_p() + .5, stack); }
    public void moduleDataChanged() { func_70296_d(); }
    /**
     * Update tags carry only NavigationModuleData.summary of the module, while func_189515_b saves
     * the whole stack.
     */
    @Override public NBTTagCompound func_189517_E_() { NBTTagCompound tag = super.func_189517_E_(); if (!navigationModule.func_190926_b()) tag.func_74782_a("NavigationDataModule", NavigationModuleData.summary(navigationModule).func_77955_b(new NBTTagCompound())); return tag; }
    @Override public SPacketUpdateTileEntity func_189518_D_() { return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_()); }
    public boolean navigationExplicit() { return navigationExplicit; }
    public void navigationExplicitSelection() { for (TileEntityNavigationTable member : members()) { member.navigationExplicit = true; member.func_70296_d(); } }
    /**
     * The explicit-selection flag and the view move along only when the target is also a
     * navigation table; other targets get just the base move.
     */
    @Override public boolean moveReaderTo(TileEntityTokenSlot target) { if (!super.moveReaderTo(target)) return false; if (target instanceof TileEntityNavigationTable) { ((TileEntityNavigationTable) target).navigationExplicit = navigationExplicit; NavigationService.moveView(this, target); } return true; }
    /**
     * Volatile and never mutated apart from the plane and bounds caches; methods copy it to a
     * local once so every field they read comes from the same snapshot.
     */
    private volatile LayoutState layout = new LayoutState(0, BlockPos.field_177992_a, false, BlockPos.field_177992_a, 1, 1, EnumFacing.NORTH);
    /**
     * Texture -5 is the value that the tick, render distance and render box checks test for.
     */
    public TileEntityNavigationTable() { settings = new NavigationScreenSettings(-5, true, 1, false, false); }
    @Override protected boolean displayBlock(Block block) { return block instanceof BlockNavigationTable; }
    /**
     * Stacks go in only on the owner of a formed assembly, since hasMount is ownsReader.
     */
    @Override public boolean func_94041_b(int index, ItemStack stack) { return hasMount() && super.func_94041_b(index, stack); }
    @Override protected TileEntitySecuredDisplay displayOwner() { return reader(); }
    public IBlockState renderState(IBlockState state) { LayoutState value = layout; return state.func_177226_a((IProperty) BlockNavigationTable.CONNECTIONS, value.connections).func_177226_a((IProperty) BlockNavigationTable.CHIP, value.formed && value.offset.equals(BlockPos.field_177992_a)); }
    public int connections() { return layout.connections; }
    public boolean ownsReader() { LayoutState value = layout; return value.formed && value.offset.equals(BlockPos.field_177992_a); }
    public boolean hasMount() { return ownsReader(); }
    @Override public boolean formed() { return layout.formed; }
    public BlockPos owner() { return field_174879_c.func_177971_a(layout.offset); }
    public BlockPos origin() { return field_174879_c.func_177971_a(layout.origin); }
    public int assemblyWidth() { return layout.width; }
    public int assemblyDepth() { return layout.depth; }
    public EnumFacing displayFacing() { return layout.facing; }
    /**
     * An unformed table is its own reader; when formed, the owner is returned only if loaded and a
     * navigation table, so callers must handle null as the tick does.
     */
    public TileEntityNavigationTable reader() { if (!layout.formed) return this; TileEntity tile = field_145850_b != null && field_145850_b.func_175667_e(owner()) ? field_145850_b.func_175625_s(owner()) : null; return tile instanceof TileEntityNavigationTable ? (TileEntityNavigationTable) tile : null; }
    /**
     * Shorthand for a lone block: origin here, 1 by 1, facing read from the block state.
     */
    public void layout(int connections, BlockPos owner, boolean formed) { layout(connections, owner, formed, field_174879_c, 1, 1, (EnumFacing) field_145850_b.func_180495_p(field_174879_c).func_177229_b((IProperty) BlockVandorDirectional.FACING)); }
    /**
     * All seven values are compared; only a real change builds a new snapshot, which also drops
     * the cached plane and bounds, then calls publish and refresh.
     */
    public void layout(int connections, BlockPos owner, boolean formed, BlockPos origin, int width, int depth, EnumFacing facing) { BlockPos offset = owner.func_177973_b(field_174879_c), originOffset = origin.func_177973_b(field_174879_c); LayoutState old = layout; if (old.connections == connections && old.offset.equals(offset) && old.formed == formed && old.origin.equals(originOffset) && old.width == width && old.depth == depth && old.facing == facing) return; layout = new LayoutState(connections, offset, formed, originOffset, width, depth, facing); publish(); refresh(); }
    /**
     * Each grid cell centre (x + .5, 0, z + .5) is mapped through facing.modulePoint from the
     * origin, so a 2 by 3 assembly probes 6 positions. Only loaded tables that report the same
     * owner are kept.
     */
    @Override protected List<TileEntityNavigationTable> members() { List<TileEntityNavigationTable> result = new ArrayList<>(); LayoutState value = layout; if (!value.formed) { result.add(this); return result; } NavigationLayout.Facing facing = NavigationLayout.Facing.valueOf(value.facing.name()); BlockPos base = origin(); NavigationLayout.Cell global = new NavigationLayout.Cell(base.func_177958_n(), base.func_177956_o(), base.func_177952_p()); for (int x = 0; x < value.width; x++) for (int z = 0; z < value.depth; z++) { NavigationLayout.Vec3 p = facing.modulePoint(global, new NavigationLayout.Vec3(x + .5, 0, z + .5)); BlockPos c = new BlockPos(p.x, p.y, p.z); if (field_145850_b.func_175667_e(c)) { TileEntity tile = field_145850_b.func_175625_s(c); if (tile instanceof TileEntityNavigationTable && ((TileEntityNavigationTable) tile).owner().equals(owner())) result.add((TileEntityNavigationTable) tile); } } return result; }
    /**
     * Built on first use and cached on the current snapshot; a new layout starts with no plane.
     */
    public NavigationLayout.Screen navigationPlane() { LayoutState value = layout; if (value.plane == null) { BlockNavigationTable block = (BlockNavigationTable) func_145838_q(); BlockPos base = origin(); value.plane = NavigationLayout.mapScreen(block.kind, NavigationLayout.Facing.valueOf(value.facing.name()), new NavigationLayout.Cell(base.func_177958_n(), base.func_177956_o(), base.func_177952_p()), value.width, value.depth); } return value.plane; }
    /**
     * Takes the smallest and largest x and z of the four plane corners, pads them by .5, and spans
     * from .5 below to 1.5 above this block. Before renderReady it is just this block's box.
     */
    public AxisAlignedBB navigationBounds() { if (!renderReady()) return new AxisAlignedBB(field_174879_c); LayoutState value = layout; if (value.bounds == null) { NavigationLayout.Screen plane = navigationPlane(); double minX = Math.min(Math.min(plane.topLeft.x, plane.topRight.x), Math.min(plane.bottomLeft.x, plane.bottomRight.x)), maxX = Math.max(Math.max(plane.topLeft.x, plane.topRight.x), Math.max(plane.bottomLeft.x, plane.bottomRight.x)), minZ = Math.min(Math.min(plane.topLeft.z, plane.topRight.z), Math.min(plane.bottomLeft.z, plane.bottomRight.z)), maxZ = Math.max(Math.max(plane.topLeft.z, plane.topRight.z), Math.max(plane.bottomLeft.z, plane.bottomRight.z)); value.bounds = new AxisAlignedBB(minX - .5, field_174879_c.func_177956_o() - .5, minZ - .5, maxX + .5, field_174879_c.func_177956_o() + 1.5, maxZ + .5); } return value.bounds; }
    /**
     * A 3 by 2 owner showing texture -5 gives 64 + 3 + 2 = 69, compared as 69 * 69 = 4761.
     */
    @Override public double func_145833_n() { double distance = 64 + layout.width + layout.depth; return ownsReader() && screenSettings().texture == -5 ? distance * distance : super.func_145833_n(); }
    @Override public AxisAlignedBB getRenderBoundingBox() { return formed() && ownsReader() && screenSettings().texture == -5 ? navigationBounds() : super.getRenderBoundingBox(); }
    /**
     * Clamping the player to the box gives its nearest point, and 49 is 7 squared, so the player
     * must be within 7 blocks of the whole display.
     */
    public boolean nearDisplayMember(EntityPlayer player) { if (player.field_70170_p != field_145850_b || !formed()) return false; AxisAlignedBB box = navigationBounds(); double x = Math.max(box.field_72340_a, Math.min(box.field_72336_d, player.field_70165_t)), y = Math.max(box.field_72338_b, Math.min(box.field_72337_e, player.field_70163_u)), z = Math.max(box.field_72339_c, Math.min(box.field_72334_f, player.field_70161_v)); return player.func_70092_e(x, y, z) <= 49.0; }
    /**
     * Uses the block-state facing unless connections bit 1 is set, then the layout facing. The
     * mount height is .875 for FLAT and .5 otherwise, less 7/32, so FLAT gives .65625. It is
     * rotated to that facing and moved to this block.
     */
    public MachineMountSurface mount() { if (!renderReady() || !hasMount()) return null; EnumFacing visual = (EnumFacing) field_145850_b.func_180495_p(field_174879_c).func_177229_b((IProperty) BlockVandorDirectional.FACING); if ((connections() & 1) != 0) visual = displayFacing(); BlockNavigationTable block = (BlockNavigationTable) func_145838_q(); double height = block.kind == NavigationLayout.Kind.FLAT ? .875 : .5; Vec3d local = new Vec3d(.5, height - 6.0 / 32.0 - 1.0 / 32.0, -.02625); local = MachineMountSurface.rotate(local, visual, 1, 1).func_178787_e(new Vec3d(field_174879_c)); return new MachineMountSurface(local, visual, .375, .375); }
    @Override public boolean func_70300_a(EntityPlayer player) { return super.func_70300_a(player); }
    /**
     * Regrouping is deferred through DeferredTileLoad on load but runs at once on unload, before
     * the base class lets go.
     */
    @Override public void onLoad() { super.onLoad(); DeferredTileLoad.schedule(this, () -> NavigationAssemblies.around(field_145850_b, field_174879_c)); }
    @Override public void onChunkUnload() { NavigationAssemblies.around(field_145850_b, field_174879_c); super.onChunkUnload(); }
    /**
     * Module keys are written only when a value differs from its default, and removed otherwise.
     * NavigationExplicit stays absent when it was absent on load and still true, since a missing
     * key reads back as true; layout keys are always written.
     */
    @Override public NBTTagCompound func_189515_b(NBTTagCompound compound) { super.func_189515_b(compound); if (!navigationModule.func_190926_b()) compound.func_74782_a("NavigationDataModule", navigationModule.func_77955_b(new NBTTagCompound())); else compound.func_82580_o("NavigationDataModule"); if (moduleBay || !moduleStorageOffset.equals(BlockPos.field_177992_a) || moduleSequence != 0 || !navigationModule.func_190926_b()) { compound.func_74772_a("NavigationModuleSequence", moduleSequence); compound.func_74772_a("NavigationModuleStorage", moduleStorageOffset.func_177986_g()); compound.func_74757_a("NavigationModuleBay", moduleBay); compound.func_74768_a("NavigationModuleFacing", moduleFacing.func_176736_b()); } else for (String key : new String[]{"NavigationModuleSequence", "NavigationModuleStorage", "NavigationModuleBay", "NavigationModuleFacing"}) compound.func_82580_o(key); if (!navigationExplicitPresent && navigationExplicit) compound.func_82580_o("NavigationExplicit"); else compound.func_74757_a("NavigationExplicit", navigationExplicit); LayoutState value = layout; compound.func_74768_a("NavigationConnections", value.connections); compound.func_74772_a("NavigationOwner", value.offset.func_177986_g()); compound.func_74757_a("NavigationFormed", value.formed); compound.func_74772_a("NavigationOrigin", value.origin.func_177986_g()); compound.func_74768_a("NavigationWidth", value.width); compound.func_74768_a("NavigationDepth", value.depth); compound.func_74768_a("NavigationFacing", value.facing.func_176736_b()); return compound; }
    /**
     * Loading trims the module to count 1, clamps the sequence to at least 0, and resets a storage
     * offset with nonzero y or x or z beyond 256. Width and depth are clamped to 1..256, and a
     * product over 256 falls back to 1 by 1: 16 by 16 stays, 20 by 20 (400) does not. Connections
     * keep only their low four bits.
     */
    @Override public void func_145839_a(NBTTagCompound compound) { super.func_145839_a(compound); navigationModule = compound.func_150297_b("NavigationDataModule", 10) ? new ItemStack(compound.func_74775_l("NavigationDataModule")) : ItemStack.field_190927_a; if (!navigationModule.func_190926_b()) navigationModule.func_190920_e(1); moduleSequence = Math.max(0L, compound.func_74763_f("NavigationModuleSequence")); moduleStorageOffset = BlockPos.func_177969_a(compound.func_74763_f("NavigationModuleStorage")); if (Math.abs((long) moduleStorageOffset.func_177958_n()) > 256 || Math.abs((long) moduleStorageOffset.func_177956_o()) > 0 || Math.abs((long) moduleStorageOffset.func_177952_p()) > 256) moduleStorageOffset = BlockPos.field_177992_a; moduleBay = compound.func_74767_n("NavigationModuleBay"); moduleFacing = EnumFacing.func_176731_b(compound.func_74762_e("NavigationModuleFacing")); navigationExplicitPresent = compound.func_74764_b("NavigationExplicit"); navigationExplicit = !compound.func_150297_b("NavigationExplicit", 1) || compound.func_74767_n("NavigationExplicit"); int width = Math.max(1, Math.min(256, compound.func_74762_e("NavigationWidth"))), depth = Math.max(1, Math.min(256, compound.func_74762_e("NavigationDepth"))); if (width * depth > 256) { width = 1; depth = 1; } layout = new LayoutState(compound.func_74762_e("NavigationConnections") & 0xf, BlockPos.func_177969_a(compound.func_74763_f("NavigationOwner")), compound.func_74767_n("NavigationFormed"), BlockPos.func_177969_a(compound.func_74763_f("NavigationOrigin")), width, depth, EnumFacing.func_176731_b(compound.func_74762_e("NavigationFacing"))); }
    /**
     * The final fields describe one layout; plane and bounds are lazy caches owned by that
     * snapshot.
     */
    private static final class LayoutState { final int connections, width, depth; final BlockPos offset, origin; final boolean formed; final EnumFacing facing; NavigationLayout.Screen plane; AxisAlignedBB bounds; LayoutState(int connections, BlockPos offset, boolean formed, BlockPos origin, int width, int depth, EnumFacing facing) { this.connections = connections; this.offset = offset; this.formed = formed; this.origin = origin; this.width = width; this.depth = depth; this.facing = facing; } }
}
