/*
 * Replaces old single-block telescopic landing gear with modular extender and wheel blocks, both
 * where it stands in a server world and as items. convert checks that a placed gear is idle and
 * whole, plans the new column, checks it against adjoining modular gear, then writes every touched
 * cell in one transfer and restores the backup if rebuilding fails. items turns one legacy stack
 * into extender and wheel stacks. The tick and entity handlers feed that conversion: player
 * inventories are scanned every 20 ticks, and dropped legacy items are gathered in DROPS and
 * converted at the end of their world's tick.
 */
package com.evmevel.gear;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.gear.core.LegacyLandingSettings;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.LandingGearCovers;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleTransfer;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.PlayerMainInvWrapper;

@Mod.EventBusSubscriber(modid = "evmevel")
public final class LegacyGearMigration {
    private LegacyGearMigration() {}
    /**
     * Only telescopic gear counts; the non-wheeled subclass is excluded.
     */
    private static boolean legacy(Block b) { return b instanceof BlockTelescopicLandingGear && !(b instanceof BlockNonWheeledLandingGear); }
    private static boolean legacy(ItemStack s) { return !s.func_190926_b() && s.func_77973_b() instanceof ItemBlock && legacy(((ItemBlock)s.func_77973_b()).func_179223_d()); }
    /**
     * Builds the modular settings tag: the given trigger mode and channel text, Direction 0,
     * deployed, and the legacy any-channel flag.
     */
    private static NBTTagCompound settings(int mode, String channels) { NBTTagCompound t = new NBTTagCompound(); t.func_74768_a("Trigger", mode); t.func_74778_a("Channels", channels); t.func_74768_a("Direction", 0); t.func_74757_a("Deployed", true); t.func_74757_a("LegacyAnyChannels", true); return t; }
    /**
     * Returns the new controller, or null when the gear can't be converted yet; every abort
     * happens before any block is changed, except the failure path, which restores the backup.
     */
    public static GearTileEntity convert(TileEntityLandingGear old) {
        // Skips client worlds, vehicle worlds, worlds mid-transfer and invalidated tiles.
        if (!(old.func_145831_w() instanceof WorldServer) || old.func_145831_w() instanceof VehicleWorld || VehicleTransfer.isMutating(old.func_145831_w()) || old.func_145837_r()) return null;
        // The tile must still be the one at its own loaded position, the block must still be
        // legacy, and only the root tile converts.
        WorldServer w = (WorldServer)old.func_145831_w(); BlockPos pos = old.func_174877_v(); if (!w.func_175668_a(pos, false) || w.func_175625_s(pos) != old || !legacy(w.func_180495_p(pos).func_177230_c()) || !old.isRoot()) return null;
        IBlockState source = w.func_180495_p(pos); EnumFacing facing = source.func_177229_b(BlockTelescopicLandingGear.FACING); boolean deployed = source.func_177229_b(BlockTelescopicLandingGear.EXTENDED) && old.getExtensionPixels() > 0;
        // The gear must be at rest: progress must equal the full extension or zero, e.g. 24
        // extended pixels gives 1.5.
        float expected = source.func_177229_b(BlockTelescopicLandingGear.EXTENDED) ? old.getExtensionPixels() / 16.0F : 0F; if (Math.abs(old.progress - expected) > 0.0001) return null;
        // Large gear is rooted at the corner that matches its facing
        boolean large = LegacyLandingSettings.usesLargeModularParts(old.getSize()); int arms = LegacyLandingSettings.modularExtenders(old.getExtensionPixels()); BlockPos legRoot = pos; if (large) { if (facing == EnumFacing.EAST) legRoot = legRoot.func_177974_f(); else if (facing == EnumFacing.SOUTH) legRoot = legRoot.func_177974_f().func_177968_d(); else if (facing == EnumFacing.WEST) legRoot = legRoot.func_177968_d(); }
        Set<BlockPos> origins = new LinkedHashSet<>();
        // Scans a 3x6x3 box from the root down five blocks, collecting the root and every
        // same-block legacy tile owned by it; any unloaded cell aborts.
        for (BlockPos source0 : BlockPos.func_177980_a(pos.func_177982_a(-1, -5, -1), pos.func_177982_a(1, 0, 1))) {
            if (!w.func_175668_a(source0, false)) return null; TileEntity tile = w.func_175625_s(source0);
            if (w.func_180495_p(source0).func_177230_c() == source.func_177230_c() && tile instanceof TileEntityLandingGear && (source0.equals(pos) || pos.equals(((TileEntityLandingGear)tile).owner()))) origins.add(source0.func_185334_h());
        }
        GearBlock arm = large ? GearRegistry.LARGE_GEAR_EXTENDER : GearRegistry.GEAR_EXTENDER; GearBlock wheel = large ? GearRegistry.LARGE_LANDING_WHEEL : GearRegistry.LANDING_WHEEL;
        Map<BlockPos, IBlockState> desired = new LinkedHashMap<>(); int partsPerArm = large ? 4 : 1;
        // Plans one column cell per level from legRoot downward; levels 0 to arms-1 hold a single
        // extender, and the bottom level holds the wheel, in four parts when large. With arms 2
        // and small gear: extenders at legRoot and one below, wheel two below.
        for (int level = 0; level <= arms; level++) for (int part = 0; part < (level == arms ? partsPerArm : 1); part++) { BlockPos p = legRoot.func_177979_c(level).func_177971_a(large ? LargeGearBlock.offset(facing, part & 1, part >> 1) : BlockPos.field_177992_a); IBlockState state = (level == arms ? wheel : arm).func_176223_P().func_177226_a(GearBlock.FACING, facing); if (large) state = state.func_177226_a(LargeGearBlock.PART, part); desired.put(p, state); }
        // Each planned cell must be loaded and either air or one of the old gear's own blocks.
        for (BlockPos p : desired.keySet()) if (!w.func_175668_a(p, false) || !(w.func_175623_d(p) || origins.contains(p))) return null;
        // The gear needs a solid mount above its root
        for (int part = 0; part < 1; part++) { BlockPos p = legRoot.func_177971_a(large ? LargeGearBlock.offset(facing, part & 1, part >> 1) : BlockPos.field_177992_a).func_177984_a(); if (!w.func_175668_a(p, false) || !w.func_180495_p(p).isSideSolid(w, p, EnumFacing.DOWN)) return null; }
        NBTTagCompound settings = settings(old.getMode(), old.getRedstoneChannels().toString()); Set<BlockPos> neighbors = new LinkedHashSet<>(); boolean directionSet = false;
        // Only wheel-level cells are checked, against their four horizontal neighbours outside the
        // planned column.
        for (BlockPos p : desired.keySet()) if (p.func_177956_o() == legRoot.func_177956_o() - arms) for (EnumFacing side : EnumFacing.field_176754_o) {
            BlockPos q = p.func_177972_a(side); if (desired.containsKey(q) || !w.func_175668_a(q, false)) continue; TileEntity tile = w.func_175625_s(q); if (!(tile instanceof GearTileEntity)) continue; GearTileEntity arch = ((GearTileEntity)tile).loadedController();
            // An adjoining modular gear must match this one exactly (input style, not a swing arm,
            // arm size, facing, wheel foot, column height, target, settled progress, trigger mode
            // and channels), or conversion aborts instead of joining mismatched gear.
            if (arch == null || !arch.usesLegacyInput() || arch.isSwingArmController() || arch.armSize() != (large ? 2 : 1) || arch.footFacing() != facing || arch.assembly().kind() != GearTopology.FootKind.WHEEL || arch.assembly().columnHeight() != arms || arch.target() != deployed || Math.abs(arch.progress() - (deployed ? 1 : 0)) > 0.0001 || arch.triggerMode != old.getMode() || !arch.getRedstoneChannels().equals(old.getRedstoneChannels())) return null;
            // All matching neighbours must share one direction, which the new settings adopt.
            if (directionSet && settings.func_74762_e("Direction") != arch.direction().ordinal()) return null; settings.func_74768_a("Direction", arch.direction().ordinal()); directionSet = true;
            for (BlockPos member : arch.members()) { if (!w.func_175668_a(member, false)) return null; neighbors.add(member); }
        }
        // Every touched cell is stored relative to the minimum corner so the whole area can be
        // written, or restored, as one structure.
        Set<BlockPos> affected = new LinkedHashSet<>(origins); affected.addAll(desired.keySet()); affected.addAll(neighbors); BlockPos minimum = minimum(affected); List<VehicleStructure.Cell> backup = new ArrayList<>(), written = new ArrayList<>();
        // Planned cells take their new state, leftover origin cells become air, and the rest keep
        // their state. Planned and neighbour cells get default GearTileEntity data, origins get
        // none, and others keep their own translated tile data.
        for (BlockPos source0 : affected) { TileEntity tile = w.func_175625_s(source0); backup.add(new VehicleStructure.Cell(source0.func_177973_b(minimum), w.func_180495_p(source0), tile == null ? null : VehicleTileData.translated(tile.func_189515_b(new NBTTagCompound()), BlockPos.field_177992_a.func_177973_b(minimum)))); IBlockState state = desired.containsKey(source0) ? desired.get(source0) : origins.contains(source0) ? Blocks.field_150350_a.func_176223_P() : w.func_180495_p(source0); NBTTagCompound data = desired.containsKey(source0) || origins.contains(source0) || tile == null ? null : VehicleTileData.translated(tile.func_189515_b(new NBTTagCompound()), BlockPos.field_177992_a.func_177973_b(minimum)); if (desired.containsKey(source0) || neighbors.contains(source0)) { GearTileEntity fresh = new GearTileEntity(); fresh.func_174878_a(source0.func_177973_b(minimum)); data = fresh.func_189515_b(new NBTTagCompound()); } written.add(new VehicleStructure.Cell(source0.func_177973_b(minimum), state, data)); }
        try {
            VehicleTransfer.blocks(w, VehicleStructure.display(written), minimum, true);
            // The new root must rebuild; its error text becomes the failure. Settings, progress
            // and target are applied to the resolved controller before it syncs.
            GearTileEntity root = (GearTileEntity)w.func_175625_s(legRoot); if (!root.rebuild()) throw new IllegalStateException(root.error()); root = root.loadedController(); root.configure(settings); root.captureProgress(deployed ? 1D : 0D); root.target(deployed); root.sync(); LandingGearCovers.refresh(w, root.func_174877_v()); return root;
        } catch (RuntimeException failure) { try { VehicleTransfer.blocks(w, VehicleStructure.display(backup), minimum, true); } catch (RuntimeException rollback) { failure.addSuppressed(rollback); } EvmeVel.logger.warn("Legacy gear conversion deferred at " + pos, failure); return null; }
    }
    /**
     * Component-wise minimum; an empty set yields Integer.MAX_VALUE on every axis.
     */
    private static BlockPos minimum(Set<BlockPos> p) { int x=Integer.MAX_VALUE,y=x,z=x; for (BlockPos q : p) { x=Math.min(x,q.func_177958_n()); y=Math.min(y,q.func_177956_o()); z=Math.min(z,q.func_177952_p()); } return new BlockPos(x,y,z); }
    /**
     * Converts a legacy stack from its BlockEntityTag: with no tag, arms is 1, mode 1 and channels
     * empty, and mode is clamped to 0..2. Extenders total count times arms, split into stacks of
     * 64, each carrying settings, followed by one wheel per legacy item. E.g. 40 items with 2 arms
     * give extenders of 64 and 16, then 40 wheels; with zero arms the wheel stack comes first.
     */
    public static List<ItemStack> items(ItemStack source) { NBTTagCompound old = source.func_179543_a("BlockEntityTag"); boolean large = old != null && LegacyLandingSettings.usesLargeModularParts(old.func_74762_e("GearSize")); int arms = old == null ? 1 : LegacyLandingSettings.modularExtenders(old.func_74762_e("ExtensionPixels")); int mode = old == null || !old.func_74764_b("RedstoneMode") ? 1 : Math.max(0, Math.min(2, old.func_74762_e("RedstoneMode"))); ChannelList channels = old == null ? ChannelList.EMPTY : ChannelData.read(old, old.func_74762_e("RedstoneChannel")); List<ItemStack> result = new ArrayList<>(); for (int count = source.func_190916_E() * arms; count > 0; ) { int n = Math.min(64, count); ItemStack arm = new ItemStack(large ? GearRegistry.LARGE_GEAR_EXTENDER : GearRegistry.GEAR_EXTENDER, n); arm.func_77983_a("ModularGearSettings", settings(mode, channels.toString())); result.add(arm); count -= n; } result.add(new ItemStack(large ? GearRegistry.LARGE_LANDING_WHEEL : GearRegistry.LANDING_WHEEL, source.func_190916_E())); return result; }
    @SubscribeEvent public static void inventory(TickEvent.PlayerTickEvent event) {
        // Runs only on the server, at tick end, once every 20 player ticks.
        if (event.phase != TickEvent.Phase.END || event.player.field_70170_p.field_72995_K || event.player.field_70173_aa % 20 != 0 || !(event.player instanceof EntityPlayerMP)) return;
        EntityPlayerMP player = (EntityPlayerMP)event.player;
        // The slot takes the first converted stack; the rest are merged into the main inventory
        // and any remainder is dropped by the player, then the inventory is marked dirty and
        // synced.
        for (int i = 0; i < player.field_71071_by.func_70302_i_(); i++) { ItemStack stack = player.field_71071_by.func_70301_a(i); if (!legacy(stack)) continue; List<ItemStack> parts = items(stack); player.field_71071_by.func_70299_a(i, parts.get(0)); PlayerMainInvWrapper wrapper = new PlayerMainInvWrapper(player.field_71071_by); for (int part = 1; part < parts.size(); part++) { ItemStack left = ItemHandlerHelper.insertItemStacked(wrapper, parts.get(part), false); if (!left.func_190926_b()) player.func_71019_a(left, false); } player.field_71071_by.func_70296_d(); player.field_71069_bz.func_75142_b(); }
    }
    /**
     * Legacy item entities per world awaiting conversion, keyed and held by identity.
     */
    private static final Map<World,Set<EntityItem>> DROPS=new IdentityHashMap<>();
    @SubscribeEvent public static void dropped(EntityJoinWorldEvent event){if(!event.getWorld().field_72995_K&&event.getEntity() instanceof EntityItem&&legacy(((EntityItem)event.getEntity()).func_92059_d()))DROPS.computeIfAbsent(event.getWorld(),w->Collections.newSetFromMap(new IdentityHashMap<>())).add((EntityItem)event.getEntity());}
    @SubscribeEvent public static void unload(WorldEvent.Unload event){DROPS.remove(event.getWorld());}
    @SubscribeEvent public static void finishDrops(TickEvent.WorldTickEvent event){if(!event.world.field_72995_K&&event.phase==TickEvent.Phase.END)finishDrops((WorldServer)event.world);}
    /**
     * Each world's pending set is taken once per flush. Items that died, no longer hold a legacy
     * stack, or whose UUID now maps to another entity are skipped. Extra parts spawn as copies of
     * the original entity with fresh UUIDs; if any spawn fails, the spawned copies are killed and
     * the original keeps its legacy stack.
     */
    public static void finishDrops(WorldServer level){Set<EntityItem>items=DROPS.remove(level);if(items==null)return;for(EntityItem item:items){if(item.field_70128_L||!legacy(item.func_92059_d())||level.func_175733_a(item.func_110124_au())!=item)continue;List<ItemStack>parts=items(item.func_92059_d());NBTTagCompound data=item.func_189511_e(new NBTTagCompound());List<EntityItem>extra=new ArrayList<>();boolean ok=true;for(int i=1;i<parts.size();i++){EntityItem drop=new EntityItem(level);drop.func_70020_e(data);drop.func_184221_a(UUID.randomUUID());drop.func_92058_a(parts.get(i));if(!level.func_72838_d(drop)){ok=false;break;}extra.add(drop);}if(ok)item.func_92058_a(parts.get(0));else for(EntityItem drop:extra)drop.func_70106_y();}}
}
